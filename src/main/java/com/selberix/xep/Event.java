package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Stores, reads, updates and deletes the objects of one class. Subclasses supply the storage
 * access: RemoteEvent over the JDBC connection, LocalEvent through the Globals API.
 */
public abstract class Event {

  public EventPersister persister;
  public Class clazz;
  /**
   * A value of 2 makes store(Object) go through the server class whenever the class has indexes.
   */
  public int indexMode;
  /** References are read while their depth is at most this; the top object's fields are depth 1. */
  public int fetchLevel = 1;
  // Used by the parallel bulk store and bulk fetch of RemoteEvent and their tasks.
  public ExecutorService executor;
  public List<Callable<Object>> tasks;
  /** index -> {Object[] idKeys, byte[] record}, for classes with user id keys. */
  public ConcurrentHashMap<Integer, Object[]> parallelInsertMap;
  /** {Integer index, byte[] record}, for classes without user id keys. */
  public ArrayBlockingQueue<Object[]> parallelInsertQueue;

  /**
   * Loads the class and its schema; fails unless the class has been imported.
   */
  Event(EventPersister persister, String className, int indexMode) {
    this.persister = persister;
    this.indexMode = indexMode;
    clazz = persister.loadClass(className);
    // Loads the ClassInfo now, so a class without a schema fails here rather than on first use.
    persister.getClassInfo(clazz);
  }

  abstract byte[] getData(ClassInfo classInfo, long id);

  public abstract byte[] getData(ClassInfo classInfo, Object[] idKeys);

  public abstract boolean exists(ClassInfo classInfo, Object[] idKeys);

  public abstract void setData(ClassInfo classInfo, byte[] byteArray, int length, Object[] idKeys);

  abstract long setData(ClassInfo classInfo, byte[] byteArray, int length);

  abstract long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays);

  abstract void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays);

  /**
   * Writes ids[i] into the generated key field of objects[i], for objects whose class has one.
   */
  void setGeneratedKeys(ClassInfo classInfo, Object[] objects, long[] ids) {
    // Null arrays are ignored. Only indexes present in both arrays are paired.
    if (objects == null || ids == null) return;
    try {
      for (int i = 0; i < objects.length && i < ids.length; i++) {
        Object object = objects[i];
        if (object == null) continue;
        // The given ClassInfo is reused only for an exact class match. A subclass object looks up
        // its own, since it may have a different generated key field.
        ClassInfo ci = (classInfo != null && classInfo.clazz == object.getClass()) ? classInfo : persister.getClassInfo(object.getClass());
        if (ci.generatedKeyField == null) continue;
        Field field = ci.generatedKeyField.field;
        field.setAccessible(true);
        // The generated key field is always assigned a Long.
        field.set(object, Long.valueOf(ids[i]));
      }
    } catch (IllegalAccessException e) {
      throw new XEPException(e);
    }
  }

  /**
   * Stores one object, under its generated id, its id key values, or a new id.
   */
  public void store(Object object) {
    if (object == null) throw new XEPException("Cannot store null object.");
    ClassInfo ci = persister.getClassInfo(object.getClass());
    VList list = persister.getList();
    try {
      Serializer.writeObject(this, persister, object, ci, list);
      int len = list.getLength();
      if (indexMode == 2 && ci.indexCount > 0) {
        // Stored through the server class, so its indexes are kept up to date.
        if (ci.generatedKeyField != null || ci.idKeys == null) {
          // The server returns the new id, which is written back into the object's generated key
          // field.
          long id = persister.insertObject(ci.cosClassName, list.copyData());
          setGeneratedKeys(ci, new Object[]{object}, new long[]{id});
        } else {
          // The id key values are serialized into a list of their own, and that list is recycled
          // before the insert.
          Object[] ids = TypeMap.getIdValues(object, ci, false);
          VList idList = persister.getList();
          for (Object id : ids) idList.append(id);
          byte[] idBytes = idList.copyData();
          persister.recycleList(idList);
          persister.insertObject(ci.cosClassName, idBytes, list.copyData());
        }
      } else if (ci.generatedKeyField != null) {
        // Passes the list's data together with its length len. The list is only recycled after
        // setData returns.
        long id = setData(ci, list.getData(), len);
        setGeneratedKeys(ci, new Object[]{object}, new long[]{id});
      } else {
        Object[] ids = TypeMap.getIdValues(object, ci, false);
        // With no id key values, setData assigns a new id. The returned id is not kept.
        if (ids == null) setData(ci, list.getData(), len);
        else setData(ci, list.getData(), len, ids);
      }
    } finally {
      // The list goes back to the persister on every path, including a failed serialization.
      persister.recycleList(list);
    }
  }

  /**
   * Stores many objects: a remote flat class through the bulk store, otherwise as a batch of
   * serialized records.
   */
  public void store(Object[] objects) {
    if (objects == null) throw new XEPException("Cannot store null object array.");
    ClassInfo ci = persister.getClassInfo(clazz);
    // Runs before every branch, so a null element is rejected even on the bulk path and even when
    // the array is empty.
    prepare(objects);
    if (this instanceof RemoteEvent && ci.flat) {
      ((RemoteEvent) this).bulkStore(objects);
      return;
    }
    if (objects.length == 0) return;
    List<byte[]> records = new ArrayList<byte[]>(objects.length);
    VList list = persister.getList();
    try {
      ClassInfo oci = ci;
      for (Object object : objects) {
        // oci follows the last object's class, so mixed subclass objects are each serialized with
        // their own ClassInfo.
        if (oci.clazz != object.getClass()) oci = persister.getClassInfo(object.getClass());
        Serializer.writeObject(this, persister, object, oci, list);
        // Each record is copied before the shared list is cleared and reused for the next object.
        records.add(list.copyData());
        list.clear();
      }
    } finally {
      persister.recycleList(list);
    }
    // The server assigns the ids unless the objects carry their own id keys.
    if (ci.idKeys == null || ci.generatedKeyField != null) setDataBulk(ci, objects, records);
    else setDataBulkIdsAsync(ci, objects, records);
  }

  /**
   * Stores many objects; a remote flat class is serialized by splitFactor-1 parallel tasks while
   * one more task sends them. Other events store as store(objects) does.
   */
  public void store(Object[] objects, int splitFactor) {
    if (objects == null) throw new XEPException("Cannot store null object array.");
    // Anything other than a remote flat class with a split factor of 2 or more and a non-empty
    // array falls back to the single-threaded bulk store.
    if (!(this instanceof RemoteEvent) || !persister.getClassInfo(clazz).flat || splitFactor < 2 || objects.length == 0) {
      store(objects);
      return;
    }
    prepare(objects);
    // Cleared first, so entries left by an earlier call are never mistaken for failures of this
    // one.
    parallelInsertMap = null;
    parallelInsertQueue = null;
    try {
      ((RemoteEvent) this).bulkStore(objects, splitFactor);
      // The tasks leave a failure as an entry whose last element is the Throwable.
      Collection<Object[]> left = parallelInsertMap != null ? parallelInsertMap.values() : parallelInsertQueue;
      if (left != null) {
        // Only the first failing entry found is thrown. An XEPException is rethrown as is, and any
        // other Throwable is wrapped.
        for (Object[] entry : left) {
          Object t = entry[entry.length - 1];
          if (t instanceof XEPException) throw (XEPException) t;
          if (t instanceof Throwable) throw new XEPException((Throwable) t);
        }
      }
    } finally {
      // The executor is left running here; close() shuts it down.
      parallelInsertMap = null;
      parallelInsertQueue = null;
      tasks = null;
    }
  }

  /**
   * Rejects null objects and loads the ClassInfo of every object class up front, so that no schema
   * request reaches the server while a bulk store is filling the shared buffer.
   */
  private void prepare(Object[] objects) {
    Class last = null;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] == null) throw new XEPException("Cannot store null object: object # " + i + " is null.");
      // ClassInfo is only fetched when the class differs from the previous element's. An array
      // that alternates classes repeats the lookups, which are served by the persister.
      if (objects[i].getClass() != last) {
        last = objects[i].getClass();
        persister.getClassInfo(last);
      }
    }
  }

  /**
   * Returns the object stored under id, or null when there is none.
   */
  public Object getObject(long id) {
    ClassInfo ci = persister.getClassInfo(clazz);
    // Passing id lets read put it into a generated key field, which the record does not hold.
    return read(ci, getData(ci, id), id);
  }

  /**
   * Returns the object stored under the id keys (joined by "||"), or null when there is none.
   */
  public Object readObject(String id) {
    if (id == null) throw new XEPException("Invalid id: null");
    ClassInfo ci = persister.getClassInfo(clazz);
    // The pipes are escaped because split takes a regex. "a||b" gives {"a", "b"}, and trailing
    // empty keys are dropped, so "a||" gives {"a"}.
    String[] keys = id.split("\\|\\|");
    long generatedId = -1;
    // A single key is tried as a generated id. A non-numeric key leaves -1, so no generated key
    // field is set.
    if (ci.generatedKeyField != null && keys.length == 1) {
      try {
        generatedId = Long.parseLong(keys[0].trim());
      } catch (NumberFormatException e) {
        // not a generated id
      }
    }
    // getData takes Object[], so the String[] of keys is copied into one.
    return read(ci, getData(ci, Arrays.copyOf(keys, keys.length, Object[].class)), generatedId);
  }

  /**
   * Reads the record data into a new object; a non-negative id goes into the object's generated
   * key field, which the record does not hold.
   */
  private Object read(ClassInfo ci, byte[] data, long id) {
    // Null and empty data both mean that no object is stored.
    if (data == null || data.length == 0) return null;
    VList list = persister.getList(data);
    Object object;
    try {
      // An abstract class gets its object from the record's own class.
      object = Modifier.isAbstract(clazz.getModifiers()) ? null : Deserializer.createObject(persister, clazz);
      // The returned object may differ from the one passed in, when the record belongs to a
      // subclass.
      object = Deserializer.readObject(this, persister, ci, list, object);
    } finally {
      persister.recycleList(list);
    }
    // A null ClassInfo makes setGeneratedKeys use the returned object's own class.
    if (id >= 0) setGeneratedKeys(null, new Object[]{object}, new long[]{id});
    return object;
  }

  public void updateObject(long id, Object object) {
    // The numeric id is passed on as its decimal string.
    updateObject(Long.toString(id), object);
  }

  /**
   * Replaces the object stored under id (id keys joined by "||") with object.
   */
  public void updateObject(String id, Object object) {
    if (object == null) throw new XEPException("Cannot update with null object.");
    // Serialized with the object's own class, which may be a subclass of the event's class.
    ClassInfo ci = persister.getClassInfo(object.getClass());
    VList list = persister.getList();
    byte[] data;
    try {
      Serializer.writeObject(this, persister, object, ci, list);
      data = list.copyData();
    } finally {
      persister.recycleList(list);
    }
    if (this instanceof RemoteEvent) {
      String error = Util.remoteUpdate(persister.jdbcConnection, persister, ci.cosClassName, id, data.length, data);
      // A null or empty error string means the update succeeded.
      if (error != null && !error.equals("")) throw new XEPException(error);
    } else {
      Util.callApiXEP(persister, "UpdateObject", ci.cosClassName, id, data.length, data);
    }
  }

  public void deleteObject(long id) {
    deleteObject(Long.toString(id));
  }

  /**
   * Deletes the object stored under id (id keys joined by "||").
   */
  public void deleteObject(String id) {
    // The server class comes from the event's class, not from any object.
    Util.callApiXEP(persister, "DeleteObject", persister.getClassInfo(clazz).cosClassName, id);
  }

  /**
   * Creates a query over this event's class. The SELECT may name any columns; the query returns
   * whole objects.
   */
  public <T> EventQuery<T> createQuery(String sql) {
    // The persister's JDBC connection must be a CacheConnection, or the cast throws
    // ClassCastException.
    return new EventQuery<T>(sql, (CacheConnection) persister.getJDBCConnection(), this);
  }

  public void startIndexing() {
    Util.callApiXEP(persister, "StartIndexing", persister.getClassInfo(clazz).cosClassName);
  }

  public void stopIndexing() {
    Util.callApiXEP(persister, "StopIndexing", persister.getClassInfo(clazz).cosClassName);
  }

  public void waitForIndexing() {
    Util.callApiXEP(persister, "WaitForIndexing", persister.getClassInfo(clazz).cosClassName);
  }

  /**
   * Stops the thread pool of a parallel store or fetch, if one is still around.
   */
  public void close() {
    if (executor != null) {
      executor.shutdownNow();
      // Cleared so that a second close() does nothing.
      executor = null;
    }
  }
}
