package com.selberix.xep.internal.task;

import com.selberix.xep.EventPersister;
import com.selberix.xep.RemoteEvent;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.VList;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Serializes objects[start..end] for the parallel bulk store. With user id keys each record goes
 * into event.parallelInsertMap as index -> {idKeys, record}; otherwise {index, record} goes into
 * event.parallelInsertQueue. A failure is passed on to BulkStoreTask as an entry whose last
 * element is the Throwable, in place of the record of the failing index.
 */
public final class SerializeTask implements Runnable {

  private final RemoteEvent event;
  private final ClassInfo classInfo;
  private final Object[] objects;
  private final int start;
  private final int end;

  public SerializeTask(RemoteEvent event, ClassInfo classInfo, Object[] objects, int start, int end) {
    this.event = event;
    this.classInfo = classInfo;
    this.objects = objects;
    this.start = start;
    this.end = end;
  }

  public void run() {
    EventPersister persister = event.persister;
    ConcurrentHashMap<Integer, Object[]> map = event.parallelInsertMap;
    VList list = persister.getList();
    ClassInfo ci = classInfo;
    int i = start;
    try {
      for (; i <= end; i++) {
        Object object = objects[i];
        // The ClassInfo is looked up again only when the class changes, so an array of mixed
        // subclasses gets the right one per object.
        if (ci == null || ci.clazz != object.getClass()) ci = persister.getClassInfo(object.getClass());
        Serializer.writeObject(event, persister, object, ci, list);
        // The copy must be taken before clear, because the same list is reused for the next
        // object.
        byte[] record = list.copyData();
        list.clear();
        if (map != null) put(map, i, new Object[]{TypeMap.getIdValues(object, ci, false), record});
        else event.parallelInsertQueue.offer(new Object[]{Integer.valueOf(i), record});
      }
    } catch (Throwable t) {
      // The loop stops at the first failure and later indexes get no entry; BulkStoreTask throws
      // on reaching the failure, so it never waits for them.
      if (i <= end) {
        if (map != null) put(map, i, new Object[]{t});
        else event.parallelInsertQueue.offer(new Object[]{Integer.valueOf(i), t});
      }
    } finally {
      // The list goes back to the persister on success and on failure alike.
      persister.recycleList(list);
    }
  }

  /** Adds the entry and wakes BulkStoreTask, which waits on the map for the next index. */
  private static void put(ConcurrentHashMap<Integer, Object[]> map, int index, Object[] entry) {
    // The key is put before notifying, so the woken waiter finds it when it checks again.
    map.put(Integer.valueOf(index), entry);
    synchronized (map) {
      map.notifyAll();
    }
  }
}
