/*
 * Reads and writes one Event's serialized objects directly through the node that persister.getNode
 * returns for a class. Objects with id keys are stored under those keys. Objects without them are
 * appended with setNextSubNode, which returns the new long id. Bulk insert goes through
 * persister.insertObject instead when the event's index mode is 2 and the class has indexes.
 */
package com.selberix.xep;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.TypeMap;

import java.util.List;

/**
 * Subclass of Event, defining functionality specific for local access.
 */
class LocalEvent extends Event {

  /**
   * Constructor
   * @param persister non-null reference to a valid EventPersister object.
   * @param className name of the class that objects in this Event belong to
   * @param indexMode mode in which all the data in this event is indexed
   */
  LocalEvent(EventPersister persister, String className, int indexMode) {
    super(persister, className, indexMode);
  }

  byte[] getData(ClassInfo classInfo, long id) {
    return persister.getNode(classInfo.clazz).getBytes(Long.valueOf(id));
  }

  public byte[] getData(ClassInfo classInfo, Object[] keys) {
    return persister.getNode(classInfo.clazz).getBytes(keys);
  }

  public boolean exists(ClassInfo classInfo, Object[] idKeys) {
    return persister.getNode(classInfo.clazz).exists(idKeys);
  }

  public final void setData(ClassInfo classInfo, byte[] byteArray, int length, Object[] idKeys) {
    persister.getNode(classInfo.clazz).setFromRegion(byteArray, 0, length, idKeys);
  }

  final long setData(ClassInfo classInfo, byte[] byteArray, int length) {
    return persister.getNode(classInfo.clazz).setNextSubNode(byteArray, 0, length);
  }

  final long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays) {
    NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
    final int len = objects.length;
    long[] ids = new long[len];
    // In index mode 2 with at least one index, each object goes through persister.insertObject
    // under its own class name; in any other case the bytes are appended straight to the node.
    // Either way ids[i] belongs to objects[i] and byteArrays.get(i).
    if (indexMode == 2 && classInfo.indexCount > 0)
      for (int i = 0; i < len; i++) {
        // A subclass object swaps in its own ClassInfo, and that value stays in use for later
        // objects and for setGeneratedKeys.
        if (classInfo.clazz != objects[i].getClass()) classInfo = persister.getClassInfo(objects[i].getClass());
        ids[i] = persister.insertObject(classInfo.cosClassName, byteArrays.get(i));
      }
    else
      for (int i = 0; i < len; i++) {
        byte[] data = byteArrays.get(i);
        ids[i] = node.setNextSubNode(data, 0, data.length);
      }
    setGeneratedKeys(classInfo, objects, ids);
    return ids;
  }

  final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays) {
    NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
    for (int i = 0; i < objects.length; i++) {
      if (classInfo == null || classInfo.clazz != objects[i].getClass()) classInfo = persister.getClassInfo(objects[i].getClass());
      byte[] data = byteArrays.get(i);
      // Each object is written under the id values TypeMap reads from it, into the node fetched
      // once for the starting class.
      node.setFromRegion(data, 0, data.length, TypeMap.getIdValues(objects[i], classInfo, false));
    }
  }
}
