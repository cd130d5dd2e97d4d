package com.selberix.xep.internal;

import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TypeMap {

  /* Maps Java classes to server (COS) types and checks which classes can be stored */

  // datatype class -> COS type name
  private static final Map<Class, String> DATATYPES = new HashMap<Class, String>();

  static {
    // Primitives share their wrapper's type; char maps to a string, long to BigInt, float to
    // Double, java.util.Date to TimeStamp.
    DATATYPES.put(String.class, "%Library.String");
    DATATYPES.put(char.class, "%Library.String");
    DATATYPES.put(Character.class, "%Library.String");
    DATATYPES.put(int.class, "%Library.Integer");
    DATATYPES.put(Integer.class, "%Library.Integer");
    DATATYPES.put(short.class, "%Library.Integer");
    DATATYPES.put(Short.class, "%Library.Integer");
    DATATYPES.put(byte.class, "%Library.Integer");
    DATATYPES.put(Byte.class, "%Library.Integer");
    DATATYPES.put(long.class, "%Library.BigInt");
    DATATYPES.put(Long.class, "%Library.BigInt");
    DATATYPES.put(boolean.class, "%Library.Boolean");
    DATATYPES.put(Boolean.class, "%Library.Boolean");
    DATATYPES.put(float.class, "%Library.Double");
    DATATYPES.put(Float.class, "%Library.Double");
    DATATYPES.put(double.class, "%Library.Double");
    DATATYPES.put(Double.class, "%Library.Double");
    DATATYPES.put(BigDecimal.class, "%Library.Numeric");
    DATATYPES.put(java.util.Date.class, "%Library.TimeStamp");
    DATATYPES.put(java.sql.Timestamp.class, "%Library.TimeStamp");
    DATATYPES.put(java.sql.Date.class, "%Library.Date");
    DATATYPES.put(java.sql.Time.class, "%Library.Time");
    // byte[] is the only array treated as a datatype.
    DATATYPES.put(byte[].class, "%Library.Binary");
  }

  private TypeMap() {
  }

  /**
   * Server names hold no '_' or '$': "a.B$C_d" becomes "a.B.Cd".
   */
  public static String normalizeName(String name) {
    return name.replace("_", "").replace('$', '.');
  }

  /**
   * The COS type of a field whose (declared) class is type. Datatypes and enums map to fixed
   * types, a List or Set to "list of " + element type, a Map to "array of " + value type, and any
   * other class to its normalized name; such classes are added to embeddedTypes.
   */
  public static String getCOSType(Field field, Class type, InterfaceResolver resolver, Set<Class> embeddedTypes) {
    if (Map.class.isAssignableFrom(type)) {
      // the key class is generated too when it is a user class
      getElementType(field, typeArgument(field, 0), resolver, embeddedTypes);
      return "array of " + getElementType(field, typeArgument(field, 1), resolver, embeddedTypes);
    }
    if (Collection.class.isAssignableFrom(type)) {
      return "list of " + getElementType(field, typeArgument(field, 0), resolver, embeddedTypes);
    }
    return getElementType(field, type, resolver, embeddedTypes);
  }

  // COS type of a single (non-collection) class; null (raw collection) counts as String
  private static String getElementType(Field field, Class type, InterfaceResolver resolver, Set<Class> embeddedTypes) {
    // Also reached for a type argument that is not a plain class.
    if (type == null) return "%Library.String";
    String cosType = DATATYPES.get(type);
    if (cosType != null) return cosType;
    // Enums are written by name(), so they map to a string.
    if (type.isEnum()) return "%Library.String";
    if (type.isInterface() && resolver != null) {
      // The resolver gets null as its second argument; without an implementation the interface
      // itself is named.
      Class impl = resolver.getImplementationClass(field == null ? null : field.getDeclaringClass(), null, type);
      if (impl != null) type = impl;
    }
    if (embeddedTypes != null) embeddedTypes.add(type);
    return normalizeName(type.getName());
  }

  /**
   * The generic type argument at index of a field's declared type, or null when it is raw or not
   * a plain class (e.g. List<List<String>> gives null for index 0).
   */
  static Class typeArgument(Field field, int index) {
    // For Map<String, Integer>, index 1 gives Integer; a type variable or wildcard gives null.
    if (field == null) return null;
    Type generic = field.getGenericType();
    if (!(generic instanceof ParameterizedType)) return null;
    Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
    if (index >= args.length || !(args[index] instanceof Class)) return null;
    return (Class) args[index];
  }

  /**
   * True for the classes stored as single values (strings, numbers, booleans, dates, byte[]).
   */
  public static boolean isDatatype(Class clazz) {
    return DATATYPES.containsKey(clazz);
  }

  /**
   * Checks that clazz can be imported and stored: all its fields (inherited ones included) must
   * be datatypes, enums, List/Set/Map of those or of user classes, user classes or interfaces.
   * User classes are checked in turn; visiting holds the classes being checked, so cycles stop.
   */
  public static boolean isEvent(Class clazz, ArrayDeque<Class> visiting) {
    // A class already on the current path counts as accepted, so a self-referring class passes.
    if (visiting.contains(clazz)) return true;
    // Failures are thrown; the method only ever returns true.
    if (clazz.isPrimitive() || clazz.isArray() || isDatatype(clazz) || clazz.isEnum()
            || Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)
            || clazz.isAnnotation() || isSystemClass(clazz)) {
      throw new XEPException("Unsupported class: " + clazz.getName());
    }
    visiting.push(clazz);
    try {
      List<Field> fields = FieldInfo.getAllFields(clazz, true);
      for (Field field : fields) {
        checkField(field, visiting);
      }
    } finally {
      // Popped even on failure; nothing is remembered, so a class reached again through a sibling
      // field is checked again.
      visiting.pop();
    }
    return true;
  }

  private static void checkField(Field field, ArrayDeque<Class> visiting) {
    Class type = field.getType();
    if (isDatatype(type) || type.isEnum()) return;
    // Only List and Set: other collections, such as Queue or Collection itself, are rejected
    // below.
    if (List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type)) {
      checkElement(field, typeArgument(field, 0), visiting);
    } else if (Map.class.isAssignableFrom(type)) {
      checkElement(field, typeArgument(field, 0), visiting);
      checkElement(field, typeArgument(field, 1), visiting);
    } else if (type.isPrimitive() || type.isArray() || Collection.class.isAssignableFrom(type)) {
      throw unsupportedField(field);
    } else {
      checkClass(field, type, visiting);
    }
  }

  // element, key or value class of a collection field
  private static void checkElement(Field field, Class type, ArrayDeque<Class> visiting) {
    // A raw or non-class type argument is rejected, as are nested collections and maps.
    if (type == null || type.isPrimitive() || Collection.class.isAssignableFrom(type)
            || Map.class.isAssignableFrom(type)) {
      throw unsupportedField(field);
    }
    // Before the array test, so byte[] elements pass and other arrays do not.
    if (isDatatype(type) || type.isEnum()) return;
    if (type.isArray()) throw unsupportedField(field);
    checkClass(field, type, visiting);
  }

  // a user class or interface used by a field
  private static void checkClass(Field field, Class type, ArrayDeque<Class> visiting) {
    // An interface passes isEvent, as it declares no instance fields.
    if (isSystemClass(type) || type.isAnnotation()) throw unsupportedField(field);
    try {
      isEvent(type, visiting);
    } catch (XEPException e) {
      // Messages chain, naming each field on the way down.
      throw new XEPException("Unsupported type for field " + field.getDeclaringClass().getName() + "."
              + field.getName() + ": " + e.getMessage());
    }
  }

  // JDK classes other than the datatypes and collections (e.g. Object, Number, UUID) are not storable
  private static boolean isSystemClass(Class clazz) {
    String name = clazz.getName();
    return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")
            || name.startsWith("jdk.");
  }

  private static XEPException unsupportedField(Field field) {
    return new XEPException("Unsupported type for field " + field.getDeclaringClass().getName() + "."
            + field.getName() + ": " + field.getGenericType());
  }

  /**
   * The outermost class enclosing clazz (clazz itself for a top-level class).
   */
  public static Class getTopLevelClass(Class clazz) {
    // For a.B$C$D this gives a.B.
    while (clazz.getEnclosingClass() != null) {
      clazz = clazz.getEnclosingClass();
    }
    return clazz;
  }

  /**
   * The values of the object's id key fields, or null when the class has no id keys. A null key
   * value gives null when allowNull is set, else an XEPException.
   */
  public static Object[] getIdValues(Object object, ClassInfo info, boolean allowNull) {
    FieldInfo[] idKeys = info.idKeys;
    if (idKeys == null) return null;
    Object[] values = new Object[idKeys.length];
    for (int i = 0; i < idKeys.length; i++) {
      Field field = idKeys[i].field;
      try {
        field.setAccessible(true);
        values[i] = field.get(object);
      } catch (Exception e) {
        throw new XEPException(e);
      }
      if (values[i] == null) {
        // The caller cannot tell this null from a class without id keys.
        if (allowNull) return null;
        throw new XEPException("Id key " + field.getName() + " of " + object.getClass().getName() + " is null.");
      }
    }
    return values;
  }
}
