package com.selberix.xep.internal.task;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.RemoteEvent;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packs the records made by the SerializeTasks into the persister's buffer in index order, as
 * RemoteEvent.bulkStore does, and sends them. A failure is left for Event.store as an entry whose
 * last element is the Throwable: under key -1 in the map, or as the only entry of the queue.
 */
public final class BulkStoreTask implements Runnable {

  private final RemoteEvent event;
  private final ClassInfo classInfo;
  private final int idKeyType;
  private final int count;

  public BulkStoreTask(RemoteEvent event, ClassInfo classInfo, int idKeyType, int count) {
    this.event = event;
    this.classInfo = classInfo;
    this.idKeyType = idKeyType;
    this.count = count;
  }

  public void run() {
    EventPersister persister = event.persister;
    ConcurrentHashMap<Integer, Object[]> map = event.parallelInsertMap;
    ArrayBlockingQueue<Object[]> queue = event.parallelInsertQueue;
    // queue entries that arrived before their turn
    Map<Integer, Object[]> early = new HashMap<Integer, Object[]>();
    try {
      // The buffer lock is held for the whole pack and send, so other code that locks
      // persister.buffer cannot write into it midway.
      synchronized (persister.buffer) {
        // 4-byte length of class name + class name, then per record [id keys] + 4-byte length + record
        byte[] classNameBytes = classInfo.cosClassName.getBytes();
        int offset = persister.set4ByteInt(classNameBytes.length, 0);
        System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameBytes.length);
        offset += classNameBytes.length;
        int stored = 0;
        for (int i = 0; i < count; i++) {
          // Records are taken strictly by index, so buffer order follows the objects array
          // whichever SerializeTask finished first.
          Object[] entry = map != null ? next(map, i) : next(queue, early, i);
          Object last = entry[entry.length - 1];
          // A SerializeTask failure arrives in place of its record; rethrowing it ends the store
          // through the catch below.
          if (last instanceof Throwable) throw (Throwable) last;
          byte[] record = (byte[]) last;
          // An empty record is skipped and is not counted in stored.
          if (record.length == 0) continue;
          // Only id key types 1 and 5 write keys before the record; any other type writes just
          // length and record.
          if (idKeyType == 1) offset = RemoteEvent.writeIdKeys(persister, (Object[]) entry[0], offset);
          else if (idKeyType == 5) offset = RemoteEvent.writeIdKeysAsDelimitedString(persister, (Object[]) entry[0], offset);
          offset = persister.set4ByteInt(record.length, offset);
          System.arraycopy(record, 0, persister.buffer, offset, record.length);
          offset += record.length;
          stored++;
          if (offset > 49000000) {
            // flushBuffer sends the records packed so far, so stored restarts at 0 and packing
            // resumes at the offset it returns.
            offset = event.flushBuffer(stored, offset, idKeyType, classNameBytes, classNameBytes.length);
            stored = 0;
          }
        }
        // Sends the rest, which may be zero records when count is 0 or everything was already
        // flushed.
        Util.remoteBulkStore((CacheConnection) persister.getJDBCConnection(), persister, persister.buffer, stored, offset, idKeyType);
      }
    } catch (Throwable t) {
      if (map != null) map.put(Integer.valueOf(-1), new Object[]{t});
      else {
        // The queue is bounded, so it is emptied first to make room; offer would otherwise return
        // false when full.
        queue.clear();
        queue.offer(new Object[]{Integer.valueOf(-1), t});
      }
      throw t instanceof XEPException ? (XEPException) t : new XEPException(t);
    }
  }

  /** Waits until the entry for index is in the map and takes it out. */
  private static Object[] next(ConcurrentHashMap<Integer, Object[]> map, int index) throws InterruptedException {
    Integer key = Integer.valueOf(index);
    synchronized (map) {
      while (!map.containsKey(key)) map.wait(1000);
    }
    return map.remove(key);
  }

  /** Takes queue entries until the one for index arrives, holding the others until their turn. */
  private static Object[] next(ArrayBlockingQueue<Object[]> queue, Map<Integer, Object[]> early, int index)
      throws InterruptedException {
    Integer key = Integer.valueOf(index);
    Object[] entry = early.remove(key);
    while (entry == null) {
      Object[] taken = queue.take();
      if (key.equals(taken[0])) entry = taken;
      else early.put((Integer) taken[0], taken);
    }
    return entry;
  }
}
