package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an object as one $list record: element 1 is the inheritance path (%%CLASSNAME), then the
 * value of each field in ClassInfo order (in full mode the root class's fields first).
 */
public final class Serializer {

  private Serializer() {
  }

  /**
   * Appends the record of object, described by classInfo, to list. Referenced persistent objects
   * (full mode) that are not stored yet are stored first through event.
   */
  public static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, VList list) {
    writeObject(event, persister, object, classInfo, list, new IdentityHashMap<Object, Object>());
  }

  /**
   * visiting holds the objects whose records are being written, so a reference cycle is written as
   * an id without storing the object again.
   */
  private static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, VList list,
                                  IdentityHashMap<Object, Object> visiting) {
    // An identity map, so equal but distinct objects are not taken for a cycle; added before the
    // fields so a reference back to object is seen.
    visiting.put(object, object);
    // Element 1 is always written, empty when there is no inheritance path.
    list.append(classInfo.inheritancePath == null ? "" : classInfo.inheritancePath);
    try {
      for (FieldInfo[] fields : fieldChain(persister, classInfo)) {
        for (FieldInfo fieldInfo : fields) {
          Field field = fieldInfo.field;
          field.setAccessible(true);
          writeValue(event, persister, fieldInfo, field.get(object), list, visiting);
        }
      }
    } catch (IllegalAccessException e) {
      throw new XEPException(e);
    } finally {
      // Removed even on failure, so only objects on the current path count.
      visiting.remove(object);
    }
  }

  /**
   * The field lists of a record: classInfo's own for a flat class; in full mode, those of each
   * class from the root down to classInfo's class.
   */
  static List<FieldInfo[]> fieldChain(EventPersister persister, ClassInfo classInfo) {
    List<FieldInfo[]> chain = new ArrayList<FieldInfo[]>();
    if (classInfo.fieldInfo != null) chain.add(classInfo.fieldInfo);
    if (classInfo.flat) return chain;
    // Each superclass's list is inserted at the front, so the root's fields come first.
    for (Class c = classInfo.clazz.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
      FieldInfo[] fields = persister.getClassInfo(c).fieldInfo;
      if (fields != null) chain.add(0, fields);
    }
    return chain;
  }

  private static void writeValue(Event event, EventPersister persister, FieldInfo fieldInfo, Object value, VList list,
                                 IdentityHashMap<Object, Object> visiting) {
    if (value == null) {
      list.append((Object) null);
    } else if (value instanceof byte[]) {
      // appendDatatype does not take byte[], so without this branch it would be written as an
      // object.
      list.append((byte[]) value);
    } else if (value instanceof Collection) {
      // nested list of the elements
      VList nested = persister.getList();
      // Null when fieldInfo has no element descriptors, as for a collection inside a collection;
      // elements then use their own class.
      FieldInfo elementInfo = typeInfo(fieldInfo, 0);
      for (Object element : (Collection) value) writeValue(event, persister, elementInfo, element, nested, visiting);
      appendNested(persister, list, nested);
    } else if (value instanceof Map) {
      // nested list of key, value, key, value...
      VList nested = persister.getList();
      FieldInfo keyInfo = typeInfo(fieldInfo, 0), valueInfo = typeInfo(fieldInfo, 1);
      // Each key is directly followed by its value, in the map's iteration order.
      for (Object o : ((Map) value).entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        writeValue(event, persister, keyInfo, entry.getKey(), nested, visiting);
        writeValue(event, persister, valueInfo, entry.getValue(), nested, visiting);
      }
      appendNested(persister, list, nested);
    } else if (!appendDatatype(list, value)) {
      ClassInfo valueInfo = classInfoOf(persister, value, fieldInfo);
      if (valueInfo.flat) {
        // embedded object: a nested record
        VList nested = persister.getList();
        writeObject(event, persister, value, valueInfo, nested, visiting);
        appendNested(persister, list, nested);
      } else {
        list.append(writeReference(event, persister, value, valueInfo, visiting));
      }
    }
  }

  /**
   * Stores a referenced persistent object when it is absent and returns its id keys joined by "||".
   */
  private static String writeReference(Event event, EventPersister persister, Object value, ClassInfo valueInfo,
                                       IdentityHashMap<Object, Object> visiting) {
    // With allowNull a null id key also gives null, so it ends in the same error.
    Object[] ids = TypeMap.getIdValues(value, valueInfo, true);
    if (ids == null)
      throw new XEPException("Referenced object of class " + value.getClass().getName() + " has no id; store it first.");
    // An object on the current path is only referenced, not stored again, which ends reference
    // cycles.
    if (!visiting.containsKey(value) && !event.exists(valueInfo, ids)) {
      VList nested = persister.getList();
      try {
        writeObject(event, persister, value, valueInfo, nested, visiting);
        // getData is the whole buffer, so the valid length goes with it.
        event.setData(valueInfo, nested.getData(), nested.getLength(), ids);
      } finally {
        persister.recycleList(nested);
      }
    }
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      // Keys are joined in idKeys order: 7 and "A" give "7||A".
      if (i > 0) id.append("||");
      id.append(ids[i]);
    }
    return id.toString();
  }

  /**
   * Appends a datatype value in its record form; returns false for any other value.
   */
  private static boolean appendDatatype(VList list, Object value) {
    // Order matters: java.sql.Date and Time extend java.util.Date, so they are tested first. A
    // boolean goes as 1 or 0, a char as a one-character string, an enum by name().
    if (value instanceof String) list.append((String) value);
    else if (value instanceof Integer || value instanceof Short || value instanceof Byte) list.append(((Number) value).intValue());
    else if (value instanceof Long) list.append(((Long) value).longValue());
    else if (value instanceof Boolean) list.append(((Boolean) value).booleanValue() ? 1 : 0);
    else if (value instanceof Double || value instanceof Float) list.append(((Number) value).doubleValue());
    else if (value instanceof Character) list.append(String.valueOf(value));
    else if (value instanceof Enum) list.append(((Enum) value).name());
    else if (value instanceof BigDecimal) list.append(value.toString());
    else if (value instanceof java.sql.Date || value instanceof java.sql.Time) list.append(value.toString());
    else if (value instanceof java.util.Date) list.append(new Timestamp(((java.util.Date) value).getTime()).toString());
    else return false;
    return true;
  }

  private static void appendNested(EventPersister persister, VList list, VList nested) {
    // Copied before recycling; nested must not be used afterwards.
    list.append(nested.copyData());
    persister.recycleList(nested);
  }

  /** types[index] of a collection or map FieldInfo, or null when unknown. */
  static FieldInfo typeInfo(FieldInfo fieldInfo, int index) {
    if (fieldInfo == null || fieldInfo.types == null || fieldInfo.types.length <= index) return null;
    return fieldInfo.types[index];
  }

  /**
   * The ClassInfo to write value with: that of its own class, except that a subclass value of an
   * embedded (flat) declared class is written as the declared class, whose schema the server has.
   */
  private static ClassInfo classInfoOf(EventPersister persister, Object value, FieldInfo fieldInfo) {
    Class valueClass = value.getClass();
    Class declared = fieldInfo == null ? null : fieldInfo.clazz;
    if (declared == null || declared == valueClass) return persister.getClassInfo(valueClass);
    ClassInfo declaredInfo;
    try {
      declaredInfo = persister.getClassInfo(declared);
    } catch (XEPException e) {
      return persister.getClassInfo(valueClass);
    }
    // Only a flat declared class with fields replaces the value's class.
    if (declaredInfo != null && declaredInfo.flat && declaredInfo.fieldInfo != null) return declaredInfo;
    return persister.getClassInfo(valueClass);
  }
}
