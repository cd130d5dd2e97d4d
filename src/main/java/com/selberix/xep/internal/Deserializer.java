package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads a $list record written by Serializer back into an object.
 */
public final class Deserializer {

  private Deserializer() {
  }

  /**
   * Creates an object through its no-arg constructor, whatever its access.
   */
  public static Object createObject(EventPersister persister, Class clazz) {
    try {
      // Only a no-arg constructor is used. A missing one, or an abstract class, ends in
      // XEPException, and the cause survives only as text.
      Constructor constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (Exception e) {
      throw new XEPException("Cannot create an object of class " + clazz.getName() + ": " + e);
    }
  }

  /**
   * Reads the record at list's position into object and returns it. A record of a subclass of
   * classInfo's class is read into a new object of that subclass, which is returned instead; a
   * null object is created from the record's class.
   */
  public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, VList list, Object object) {
    return readObject(event, persister, classInfo, list, object, 1);
  }

  /** depth is that of the record's fields: 1 for the top object, one more for each reference. */
  private static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, VList list, Object object,
                                   int depth) {
    // The first element of every record is its inheritance path, and a null path counts as "".
    String path = list.getString();
    if (path == null) path = "";
    if (!path.equals(classInfo.inheritancePath == null ? "" : classInfo.inheritancePath)) {
      classInfo = subclassInfo(persister, path, classInfo);
      // The passed object has the wrong class for a subclass record, so a new one is created.
      object = null;
    }
    if (object == null) object = createObject(persister, classInfo.clazz);
    try {
      // Fields must come in exactly the order in which Serializer wrote them, class by class.
      for (FieldInfo[] fields : Serializer.fieldChain(persister, classInfo)) {
        for (FieldInfo fieldInfo : fields) {
          // A record written before fields were added ends early; the rest keep their defaults.
          if (list.atEnd()) return object;
          Object value = readValue(event, persister, fieldInfo, list, depth);
          Field field = fieldInfo.field;
          // A null for a primitive field leaves the field's default value, because setting null
          // would throw.
          if (value == null && field.getType().isPrimitive()) continue;
          field.setAccessible(true);
          field.set(object, value);
        }
      }
    } catch (IllegalAccessException e) {
      throw new XEPException(e);
    }
    return object;
  }

  /**
   * The ClassInfo of the class named by the last segment of an inheritance path such as
   * "~p.Mid~p.Sub~"; an empty path names the root class. The name is normalized, so nested classes
   * are found by replacing dots with '$', from the right.
   */
  private static ClassInfo subclassInfo(EventPersister persister, String path, ClassInfo classInfo) {
    String[] segments = path.split("~");
    String name = null;
    // The last non-empty segment wins: "~p.Mid~p.Sub~" gives "p.Sub".
    for (String segment : segments) if (segment.length() > 0) name = segment;
    if (name == null) {
      Class root = classInfo.clazz;
      while (root.getSuperclass() != null && root.getSuperclass() != Object.class) root = root.getSuperclass();
      return persister.getClassInfo(root);
    }
    // "p.Outer.Inner" tries p.Outer.Inner, then p.Outer$Inner, then p$Outer$Inner. When no dot is
    // left, the last failure is thrown.
    while (true) {
      try {
        return persister.getClassInfo(name);
      } catch (XEPException e) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) throw e;
        name = name.substring(0, dot) + '$' + name.substring(dot + 1);
      }
    }
  }

  /**
   * Reads the next element as a value of fieldInfo's class; a null fieldInfo gives the element as
   * VList.getObject() returns it.
   */
  private static Object readValue(Event event, EventPersister persister, FieldInfo fieldInfo, VList list, int depth) {
    // A declared fieldInfo.clazz takes precedence over the field's Java type.
    Class c = fieldInfo == null ? null : fieldInfo.clazz;
    if (c == null && fieldInfo != null && fieldInfo.field != null) c = fieldInfo.field.getType();
    if (c == null || c == Object.class) return list.getObject();
    if (c == byte[].class) return list.getBytes();
    if (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
      // A whole collection or map is one nested list element, and a null element leaves the field
      // null.
      byte[] bytes = list.getBytes();
      if (bytes == null) return null;
      VList nested = persister.getList(bytes);
      try {
        if (Map.class.isAssignableFrom(c)) {
          Map map = newMap(c);
          FieldInfo keyInfo = Serializer.typeInfo(fieldInfo, 0), valueInfo = Serializer.typeInfo(fieldInfo, 1);
          while (!nested.atEnd()) {
            Object key = readValue(event, persister, keyInfo, nested, depth);
            // Keys and values alternate. An odd count gives the last key a null value.
            map.put(key, nested.atEnd() ? null : readValue(event, persister, valueInfo, nested, depth));
          }
          return map;
        }
        Collection collection = newCollection(c);
        FieldInfo elementInfo = Serializer.typeInfo(fieldInfo, 0);
        while (!nested.atEnd()) collection.add(readValue(event, persister, elementInfo, nested, depth));
        return collection;
      } finally {
        persister.recycleList(nested);
      }
    }
    if (isDatatype(c)) return readDatatype(c, list);
    // Any other class must be known to the persister.
    ClassInfo classInfo = persister.getClassInfo(c);
    if (classInfo.flat) {
      // embedded object: a nested record
      byte[] bytes = list.getBytes();
      if (bytes == null || bytes.length == 0) return null;
      VList nested = persister.getList(bytes);
      try {
        // An embedded object is read at the same depth and takes its class from its record.
        return readObject(event, persister, classInfo, nested, null, depth);
      } finally {
        persister.recycleList(nested);
      }
    }
    // reference: the id keys joined by "||", read while the fetch level allows
    String id = list.getString();
    // With fetchLevel 1, references among the top object's fields are read, but their own
    // references at depth 2 are null.
    if (id == null || id.length() == 0 || depth > event.fetchLevel) return null;
    String[] keys = id.split("\\|\\|");
    byte[] data = event.getData(classInfo, Arrays.copyOf(keys, keys.length, Object[].class));
    if (data == null || data.length == 0) return null;
    VList nested = persister.getList(data);
    try {
      // For an abstract class or an interface, the object is created from the record's class.
      Object object = Modifier.isAbstract(c.getModifiers()) || c.isInterface() ? null : createObject(persister, c);
      object = readObject(event, persister, classInfo, nested, object, depth + 1);
      // A generated id is not in the record; it is the reference itself.
      ClassInfo objectInfo = persister.getClassInfo(object.getClass());
      if (objectInfo.generatedKeyField != null && keys.length == 1) {
        Field field = objectInfo.generatedKeyField.field;
        field.setAccessible(true);
        // A key that is not a number becomes XEPException "Invalid generated id".
        field.set(object, Long.valueOf(keys[0].trim()));
      }
      return object;
    } catch (IllegalAccessException e) {
      throw new XEPException(e);
    } catch (NumberFormatException e) {
      throw new XEPException("Invalid generated id: " + id);
    } finally {
      persister.recycleList(nested);
    }
  }

  private static boolean isDatatype(Class c) {
    return c.isPrimitive() || c.isEnum() || c == String.class || c == Character.class || c == Boolean.class
        || Number.class.isAssignableFrom(c) || java.util.Date.class.isAssignableFrom(c);
  }

  /** Reads the next element as a value of datatype class c; null for an undefined element. */
  private static Object readDatatype(Class c, VList list) {
    // A String keeps "", but for the types below an empty string means null.
    if (c == String.class) return list.getString();
    if (c == char.class || c == Character.class) {
      String s = list.getString();
      // Only the first character is kept.
      return s == null || s.length() == 0 ? null : Character.valueOf(s.charAt(0));
    }
    if (c.isEnum()) {
      String s = list.getString();
      // A name that matches no constant throws IllegalArgumentException.
      return s == null || s.length() == 0 ? null : Enum.valueOf(c, s);
    }
    if (c == BigDecimal.class) {
      String s = list.getString();
      return s == null || s.length() == 0 ? null : new BigDecimal(s);
    }
    if (java.util.Date.class.isAssignableFrom(c)) {
      String s = list.getString();
      return s == null || s.length() == 0 ? null : toDate(c, s.trim());
    }
    Object o = list.getObject();
    if (o == null) return null;
    if (c == boolean.class || c == Boolean.class) {
      // A nonzero number is true. Text is true only for "1" or "true" in any case, and anything
      // else is false.
      if (o instanceof Number) return Boolean.valueOf(((Number) o).intValue() != 0);
      String s = o.toString().trim();
      return Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true"));
    }
    Number n;
    if (o instanceof Number) n = (Number) o;
    else if (o.toString().trim().length() == 0) return null;
    else n = new BigDecimal(o.toString().trim());
    // The narrowing conversions truncate and wrap: 3.9 gives 3 as int, and 300 gives 44 as byte.
    if (c == int.class || c == Integer.class) return Integer.valueOf(n.intValue());
    if (c == long.class || c == Long.class) return Long.valueOf(n.longValue());
    if (c == short.class || c == Short.class) return Short.valueOf(n.shortValue());
    if (c == byte.class || c == Byte.class) return Byte.valueOf(n.byteValue());
    if (c == float.class || c == Float.class) return Float.valueOf(n.floatValue());
    if (c == double.class || c == Double.class) return Double.valueOf(n.doubleValue());
    throw new XEPException("Unsupported type: " + c.getName());
  }

  /** Parses the string form of a date, time or timestamp into date class c. */
  private static Object toDate(Class c, String s) {
    // A timestamp string keeps only its first ten characters, the yyyy-mm-dd part.
    if (c == java.sql.Date.class) return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
    if (c == java.sql.Time.class) {
      // Takes the part after the space and drops any fraction, since Time.valueOf accepts only
      // hh:mm:ss.
      String time = s.indexOf(' ') > 0 ? s.substring(s.indexOf(' ') + 1) : s;
      return java.sql.Time.valueOf(time.indexOf('.') > 0 ? time.substring(0, time.indexOf('.')) : time);
    }
    Timestamp t;
    // A space means a full timestamp, a colon a time only, and anything else a date only at
    // midnight.
    if (s.indexOf(' ') > 0) t = Timestamp.valueOf(s);
    else if (s.indexOf(':') > 0) t = new Timestamp(java.sql.Time.valueOf(s).getTime());
    else t = new Timestamp(java.sql.Date.valueOf(s).getTime());
    if (c == Timestamp.class) return t;
    // Any date class other than Timestamp, java.sql.Date and java.sql.Time gets a plain
    // java.util.Date.
    return new java.util.Date(t.getTime());
  }

  private static boolean concrete(Class c) {
    return !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
  }

  /** The declared collection class when it is concrete, else a standard one that fits it. */
  private static Collection newCollection(Class c) {
    // A concrete declared class is created through its no-arg constructor.
    if (concrete(c)) return (Collection) createObject(null, c);
    if (SortedSet.class.isAssignableFrom(c)) return new TreeSet();
    if (Set.class.isAssignableFrom(c)) return new HashSet();
    if (Queue.class.isAssignableFrom(c) || Deque.class.isAssignableFrom(c)) return new LinkedList();
    return new ArrayList();
  }

  private static Map newMap(Class c) {
    if (concrete(c)) return (Map) createObject(null, c);
    if (SortedMap.class.isAssignableFrom(c)) return new TreeMap();
    return new HashMap();
  }
}
