/*
 * Sends an Event's serialized objects to the server over the persister's JDBC connection through
 * Util calls, keyed by a generated id or by the object's id values written as a string. Single
 * reads and writes make one call per object. bulkStore packs many objects into the shared
 * persister.buffer under its lock and sends them in batches. The parallel paths split the objects
 * into index ranges: SerializeTask ranges plus one BulkStoreTask for storing, and BulkFetchTask
 * ranges over fetched bytes for reading, with results kept in index order.
 */
package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;
import com.selberix.xep.internal.task.BulkFetchTask;
import com.selberix.xep.internal.task.BulkStoreTask;
import com.selberix.xep.internal.task.SerializeTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RemoteEvent extends Event {

  /**
   * Bit flags summed into idKeyType. A generated key field gives 2, else user keys give 1, else 0,
   * and UPDATE_INDEXES adds 4 in index mode 2 when the class has indexes. Tests against USER_KEYS
   * therefore match only 1 and 5.
   */
  static int NO_ID_KEYS  = 0;
  static int USER_KEYS = 1;
  static int GENERATED_KEYS = 2;
  static int UPDATE_INDEXES = 4;

  /**
   * remoteBulkFetch fills this with each fetched object's bytes under a running index from 0.
   * runBulkFetchTask puts the built object under the same index in parallelFetchResults.
   */
  ConcurrentSkipListMap<Integer, byte[]> parallelFetchMap;
  ConcurrentSkipListMap<Integer, Object> parallelFetchResults;

  /** Constructor
  *
   * @param  persister non-null reference to the EventPersister
   * @param  className name of the class that objects in this Event belong to
   * @param  indexMode mode in which all the data in this event is indexed
   */
  RemoteEvent(EventPersister persister, String className, int indexMode) {
    super(persister, className, indexMode);
  }

  final void bulkStore(Object[] objects) {
    ClassInfo classInfo = persister.getClassInfo(clazz);

    // determine if the database we want to store to is indexed
    int idKeyType = NO_ID_KEYS;
    if (classInfo.generatedKeyField != null) idKeyType = GENERATED_KEYS;
    else if (classInfo.idKeys != null) idKeyType = USER_KEYS;
    if (indexMode == 2 && classInfo.indexCount > 0) idKeyType += UPDATE_INDEXES;

    if (objects == null) throw new XEPException("Cannot store null object array.");
    int offset = 0;
    int count = 0; // keep track of the number of queued objects
    VList vList = persister.getList();

    // Convention for buffer:
    // objects stored in buffer as 4 byte length of class name + class name + ... + varlen object + ...
    byte[] classNameBytes = classInfo.cosClassName.getBytes();
    final int classNameLength = classNameBytes.length;
    // The whole pack-and-send holds the persister.buffer lock, the same lock EventQuery.execute
    // takes for remote events and remoteBulkFetch takes here.
    synchronized (persister.buffer) {
      offset = persister.set4ByteInt(classNameLength, offset);
      System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);
      offset += classNameLength;
      for (int i = 0; i < objects.length; i++) {
        Object object = objects[i];
        if (object == null) throw new XEPException("Cannot store null object: object # " + i + " is null.");
        if (classInfo == null || classInfo.clazz != object.getClass()) classInfo = persister.getClassInfo(object.getClass());
        Serializer.writeObject(this, persister, object, classInfo, vList);
        int len = vList.getLength();
        // Objects that serialize to zero bytes are skipped and not counted.
        if (len != 0) {
          // Each queued object is preceded by a 4-byte id length and the id. With plain user keys
          // (1), keys a and 7 go as "a","7"; with UPDATE_INDEXES (5), the same keys go as a||7.
          // Generated keys (2, 6) send no id.
          if ((idKeyType & USER_KEYS) != 0) {
            String idStr = null;
            if (idKeyType == USER_KEYS) idStr = getIdKeysAsString(TypeMap.getIdValues(object, classInfo, false));
            else idStr = getIdKeysAsDelimitedString(TypeMap.getIdValues(object,classInfo, false));
            byte[] idBytes = idStr.getBytes();
            final int cidLen = idBytes.length;
            offset = persister.set4ByteInt(cidLen, offset);
            System.arraycopy(idBytes, 0, persister.buffer, offset, cidLen);
            offset += cidLen;
          }
          offset = persister.set4ByteInt(len, offset);
          System.arraycopy(vList.getData(), 0, persister.buffer, offset, len);
          offset += len;
          count++;
          // check to ensure buffer can fit another object
          if (offset > 49000000) {
            offset = flushBuffer(count, offset, idKeyType, classNameBytes, classNameLength);
            count = 0;
          }
        }
        vList.clear();
      }
      persister.recycleList(vList);
      if (offset > 0) Util.remoteBulkStore(persister.jdbcConnection, persister, persister.buffer, count, offset, idKeyType);
    }
  }

  /**
   * splitFactor 1 runs the sequential bulkStore. For example, 10 objects with splitFactor 4 give
   * batchSize 3, ranges 0-2, 3-5 and 6-8, a remainder task for 9, and one BulkStoreTask. With
   * fewer objects than splitFactor-1, batchSize is 0, so every loop task gets start 0 and end -1
   * and the remainder task takes all of them.
   */
  final void bulkStore(Object[] objects, int splitFactor) {
    if (splitFactor == 1) {
      bulkStore(objects);
      return;
    }
    int start = 0;
    int batchSize = objects.length / (splitFactor-1);
    int end = batchSize-1;

    ClassInfo classInfo = persister.getClassInfo(clazz);

    // determine if the database we want to store to has auto-generating keys
    int idKeyType = NO_ID_KEYS;
    if (classInfo.generatedKeyField != null) idKeyType = GENERATED_KEYS;
    else if (classInfo.idKeys != null) idKeyType = USER_KEYS;
    if (indexMode == 2 && classInfo.indexCount > 0) idKeyType += UPDATE_INDEXES;


    executor = Executors.newCachedThreadPool();
    tasks = new ArrayList();

    // allocate data structures used to preserve order
    if ((idKeyType & USER_KEYS) != 0) parallelInsertMap = new ConcurrentHashMap<>(objects.length);
    else parallelInsertQueue = new ArrayBlockingQueue<>(objects.length);

    try {
      for (int i=0; i < splitFactor-1; i++) {
        tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
        start = end+1;
        end = start + batchSize - 1;
      }
      if (start < objects.length)
        tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length-1)));
      tasks.add(Executors.callable(new BulkStoreTask(this, classInfo, idKeyType, objects.length)));
      executor.invokeAll(tasks);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new XEPException(e);
    }
    finally {
      executor.shutdownNow();
    }
  }

  byte[] getData(ClassInfo classInfo, long id) {
    // The long id is sent as its decimal string key, so 42 becomes "42".
    return Util.remoteGetObject(persister.jdbcConnection, persister, classInfo.globalName, Long.toString(id));
  }

  public byte[] getData(ClassInfo classInfo, Object[] idKeys) {
    return Util.remoteGetObject(persister.jdbcConnection, persister, classInfo.globalName, getIdKeysAsString(idKeys));
  }

  public boolean exists(ClassInfo classInfo, Object[] idKeys) {
    return Util.remoteExists(persister.jdbcConnection, persister, classInfo.globalName, getIdKeysAsString(idKeys));
  }

  public void setData(ClassInfo classInfo, byte[] byteArray, int length, Object[] idKeys) {
    // Non-null idKeys store under the quoted, comma-joined key. Null takes the overload that
    // passes only the global name and no key.
    if (idKeys != null) {
       Util.remoteStore(persister.jdbcConnection, persister, classInfo.globalName, getIdKeysAsString(idKeys), byteArray, length);
    }
    else {
      Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, byteArray, length, persister);
    }
  }

  final long setData(ClassInfo classInfo, byte[] byteArray, int length) {
    // Only a class with a generated key field gets an id back. Other classes are stored the same
    // way without a key, and 0 is returned.
    if (classInfo.generatedKeyField != null)
       return Util.remoteStore(persister.jdbcConnection, persister, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, byteArray, length);
    else
       Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, byteArray, length, persister);
    return 0;
  }

  long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays) {
    long[] ids = Util.bulkRemoteStore(persister.jdbcConnection, persister, classInfo.globalNameAsBytes, byteArrays);
    setGeneratedKeys(classInfo, objects, ids);
    return ids;
  }

  final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays) {
    for (int i = 0; i < objects.length; i++) {
      Object object = objects[i];
      // Each object is a separate setData call under its own id values. ClassInfo is re-read
      // whenever an object's class differs from the previous one.
      if (classInfo == null || classInfo.clazz != object.getClass()) classInfo = persister.getClassInfo(object.getClass());
      byte[] data = byteArrays.get(i);
      setData(classInfo, data, data.length, TypeMap.getIdValues(object, classInfo, false));
    }
  }

  /**
   * Needs at least one key, since an empty array fails at idKeys[-1]. Each key's toString is
   * wrapped in double quotes and the keys are joined with commas.
   */
  private static String getIdKeysAsString(Object[] idKeys) {
    String result = "";
    for (int i = 0; i < idKeys.length - 1; i++) {
      result += "\"" + idKeys[i].toString() + "\",";
    }
    result += "\"" + idKeys[idKeys.length -1].toString() + "\"";
    return result;
  }
  private static String getIdKeysAsDelimitedString(Object[] idKeys) {
    String result = "";
    for (int i = 0; i < idKeys.length - 1; i++) {
      result += idKeys[i].toString() + "||";
    }
    result += idKeys[idKeys.length-1].toString();
    return result;
  }

  /**
   * Writes the quoted comma form straight into persister.buffer, reserving 4 bytes at offset that
   * set4ByteInt later fills with the byte length, and returns the offset past the last byte. For
   * example, keys ab and c write "ab", (5 bytes) and then "c" (3 bytes), so the length is 8 and
   * the return is offset+12. Lengths count the bytes from getBytes, not characters.
   */
  public static int writeIdKeys(EventPersister persister, Object[] idKeys, int offset) {
    int lenOffset = offset;
    offset += 4;
    int totalLen = 0;
    for (int i = 0; i < idKeys.length; i++) {
      persister.buffer[offset] = '"';
      byte[] currentKey = idKeys[i].toString().getBytes();
      final int currentKeyLength = currentKey.length;
      System.arraycopy(currentKey, 0, persister.buffer, offset+1, currentKeyLength);
      persister.buffer[offset+currentKeyLength+1] = '"';
      if (i != (idKeys.length-1)) {
        persister.buffer[offset+currentKeyLength+2] = ',';
        offset = offset + currentKeyLength + 3;
        totalLen = totalLen +  currentKeyLength + 3;
      }
      else {
         offset = offset + currentKeyLength + 2;
         totalLen = totalLen + currentKeyLength +2;
      }
    }
    persister.set4ByteInt(totalLen, lenOffset);
    return offset;
  }

  /**
   * Same layout, with || between keys and no quotes: keys ab and c give ab||c, a length of 5, and
   * a return of offset+9.
   */
  public static int writeIdKeysAsDelimitedString(EventPersister persister, Object[] idKeys, int offset) {
    int lenOffset = offset;
    offset += 4;
    int totalLen = 0;
    for (int i = 0; i < idKeys.length; i++) {
      byte[] currentKey = idKeys[i].toString().getBytes();
      final int currentKeyLength = currentKey.length;
      System.arraycopy(currentKey, 0, persister.buffer, offset, currentKeyLength);
      if (i != (idKeys.length-1)) {
        persister.buffer[offset+currentKeyLength] = '|';
        persister.buffer[offset+currentKeyLength+1] = '|';
        offset = offset + currentKeyLength + 2;
        totalLen = totalLen +  currentKeyLength + 2;
      }
      else {
         offset += currentKeyLength;
         totalLen += currentKeyLength;
      }
    }
    persister.set4ByteInt(totalLen, lenOffset);
    return offset;
  }

  /**
   * Sends the current batch, rewrites the class-name header at the start of the buffer, and
   * returns the offset just past it, where the next object goes.
   */
  public int flushBuffer(int count, int offset, int idKeyType, byte[] classNameBytes, int classNameLength) {
    Util.remoteBulkStore(persister.jdbcConnection, persister, persister.buffer, count, offset, idKeyType);
    offset = persister.set4ByteInt(classNameLength, 0);
    System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);
    return offset + classNameLength;
  }

  /**
   * Builds objects for indexes start to end inclusive, each into a new instance. Each task takes
   * its own VList, so threads never share one.
   */
  public void runBulkFetchTask(ClassInfo classInfo, int start, int end) throws Exception {
    VList vList = persister.getList();
    for (int i = start; i <= end; i++) {
      vList.setAuxList(parallelFetchMap.get(i));
      parallelFetchResults.put(i, Deserializer.readObject(this, persister, classInfo, vList, Deserializer.createObject(persister, classInfo.clazz)));
    }
    persister.recycleList(vList);
  }

  /**
   * Reached from EventQuery.executeAndFetchAll for remote, flat classes with a splitFactor of 3 or
   * more. Under the buffer lock it writes the parameters and a 'W' header with the server cursor
   * number, gets all chunks in one call, and splits them into per-object byte arrays indexed from
   * 0 across every chunk. No objects gives an empty array of the event's class.
   */
  Object[] remoteBulkFetch(CacheConnection jdbcConnection, int cursorNumber, ClassInfo classInfo, String query, Object[] parameters, int splitFactor) {
    parallelFetchResults = new ConcurrentSkipListMap<Integer,Object>();
    parallelFetchMap = new ConcurrentSkipListMap<Integer,byte[]>();
    VList vList = persister.getList();
    int index = 0;
    try {
      synchronized (persister.buffer) {
        int length = Util.writeParameters(persister, classInfo.cosClassName, parameters);
        persister.writeHeader((byte) 'W', length, 0, cursorNumber);
        List<byte[]> results = jdbcConnection.xepCallReturnListByteArrays(persister.buffer, length);
        // use single vList for all calls
        // The process is as follows:
        // 1. Put all fetched objects into list
        // 2. Place the bytes of each fetched object into a map.
        // 3. Use a collection of Callables and a pool of Executors to parallelize extraction of objects from the map
        for (byte[] chunk : results) {
          vList.setAuxList(chunk);
          while (!vList.atEnd()) {
            parallelFetchMap.put(index, vList.getBytes());
            index++;
          }
          vList.clear();
        }
      }
      persister.recycleList(vList);
      if (parallelFetchMap.isEmpty()) return (Object[]) Array.newInstance(clazz, 0);
      return getAllParallel(classInfo, splitFactor);
    } catch (Exception e) {
      throw new XEPException(e);
    }
  }

  private Object[] getAllParallel(ClassInfo classInfo, int splitFactor) {
    executor = Executors.newCachedThreadPool();
    int size = parallelFetchMap.size();
    tasks = new ArrayList();

    try {
      // For example, 10 objects with splitFactor 3 give batchSize 3 and ranges 0-2, 3-5 and 6-9.
      // With fewer objects than splitFactor, batchSize is 0, so the loop tasks get start 0 and end
      // -1 and the last task takes everything.
      int batchSize = size / splitFactor;
      int start = 0;
      int end = batchSize-1;
      for (int i = 0; i < splitFactor-1; i++) {
        tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, end)));
        start = end + 1;
        end = start + batchSize - 1;
      }
      if (start < size)
        tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, size-1)));
      // A task's failure is thrown from its future, so no row is dropped silently.
      for (Future<Object> future : executor.invokeAll(tasks)) future.get();
      // The skip-list map yields values in ascending index order, so the array keeps the order in
      // which the server returned the rows.
      Object[] resultArray = (Object[]) Array.newInstance(classInfo.clazz, parallelFetchResults.size());
      parallelFetchResults.values().toArray(resultArray);
      return resultArray;
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new XEPException(e);
    }
    finally {
      executor.shutdownNow();
    }
  }
}
