/*
 * Runs one slice of a bulk fetch as a Runnable by handing its fixed event, class info and
 * start..end bounds to RemoteEvent.runBulkFetchTask. Any Exception from that call leaves run
 * wrapped in a new XEPException, because run cannot throw checked exceptions.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.RemoteEvent;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Reads the fetched records start..end of a parallel bulk fetch into objects.
 */
public final class BulkFetchTask implements Runnable {

  private final RemoteEvent event;
  private final ClassInfo classInfo;
  private final int start;
  private final int end;

  public BulkFetchTask(RemoteEvent event, ClassInfo classInfo, int start, int end) {
    this.event = event;
    this.classInfo = classInfo;
    this.start = start;
    this.end = end;
  }

  public void run() {
    try {
      event.runBulkFetchTask(classInfo, start, end);
    } catch (Exception e) {
      throw new XEPException(e);
    }
  }
}
