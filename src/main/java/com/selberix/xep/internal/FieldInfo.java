package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FieldInfo {

  /* Describes one stored field: the Field itself, the class of its values and, for a list, set or
     map, the element (or key and value) descriptors. Element descriptors have field == null. */

  public Field field;
  public Class clazz;
  public FieldInfo[] types;

  private final EventPersister persister;
  private final boolean flat;

  public FieldInfo(EventPersister persister, boolean flat) {
    this.persister = persister;
    this.flat = flat;
  }

  /**
   * True when the values are user classes (embedded or persistent), not datatypes, enums or
   * collections.
   */
  public boolean isTypeObject() {
    return clazz != null && !TypeMap.isDatatype(clazz) && !clazz.isEnum()
            && !Collection.class.isAssignableFrom(clazz) && !Map.class.isAssignableFrom(clazz);
  }

  public boolean isListOrSet() {
    return clazz != null && Collection.class.isAssignableFrom(clazz);
  }

  public boolean isMap() {
    return clazz != null && Map.class.isAssignableFrom(clazz);
  }

  /**
   * One FieldInfo per field of getAllFields(clazz, flat), in that order.
   */
  public static FieldInfo[] getFieldInfo(EventPersister persister, Class clazz, boolean flat) {
    List<Field> fields = getAllFields(clazz, flat);
    FieldInfo[] infos = new FieldInfo[fields.size()];
    for (int i = 0; i < infos.length; i++) {
      Field field = fields.get(i);
      // Private fields must be readable when the record is written.
      field.setAccessible(true);
      FieldInfo info = new FieldInfo(persister, flat);
      // Set before valueClass, which resolves an interface only when field is non-null.
      info.field = field;
      // Collection and Map interfaces are never resolved, so a List field keeps a class that
      // isListOrSet recognizes.
      info.clazz = info.valueClass(field.getType());
      if (info.isListOrSet()) {
        // A raw List or Set has no type argument, so its element is described as String.
        info.types = new FieldInfo[]{info.elementInfo(TypeMap.typeArgument(field, 0))};
      } else if (info.isMap()) {
        info.types = new FieldInfo[]{info.elementInfo(TypeMap.typeArgument(field, 0)),
                info.elementInfo(TypeMap.typeArgument(field, 1))};
      }
      infos[i] = info;
    }
    return infos;
  }

  /**
   * The instance fields that are stored: non-static, non-transient and non-synthetic. With flat,
   * inherited fields are included, the root class's first; otherwise only clazz's own.
   */
  public static List<Field> getAllFields(Class clazz, boolean flat) {
    List<Class> hierarchy = new ArrayList<Class>();
    // Inserting at the front puts the root class first; without flat the loop stops after clazz.
    for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
      if (!flat) break;
    }
    List<Field> fields = new ArrayList<Field>();
    for (Class c : hierarchy) {
      Field[] declared = c.getDeclaredFields();
      for (Field field : declared) {
        int modifiers = field.getModifiers();
        // Synthetic fields, such as an inner class's reference to its outer instance, are not
        // stored.
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
        fields.add(field);
      }
    }
    return fields;
  }

  // descriptor of a list/set element, map key or map value; String when the type is raw
  private FieldInfo elementInfo(Class type) {
    FieldInfo info = new FieldInfo(persister, flat);
    // valueClass runs on this descriptor, so an interface element resolves against this field's
    // declaring class; the new descriptor keeps field == null.
    info.clazz = valueClass(type == null ? String.class : type);
    return info;
  }

  // for an interface, the implementation class named by the persister's resolver, if any
  private Class valueClass(Class type) {
    if (type.isInterface() && persister != null && field != null
            && !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
      Class impl = new Util().getImplementationClass(persister, field.getDeclaringClass(), type);
      if (impl != null) return impl;
    }
    return type;
  }
}
