package com.selberix.xep;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the objects of an executed EventQuery through getNext. remove() deletes the query's
 * current object through deleteCurrent; hasNext() reads ahead, so remove() belongs right after next().
 */
public final class EventQueryIterator<E> implements Iterator<E> {
  private final EventQuery<E> query;
  private E next;

  EventQueryIterator(EventQuery<E> query) {
    this.query = query;
  }

  public boolean hasNext() {
    // A null next means nothing has been read ahead. A null from getNext ends the iteration, so
    // the query never yields null elements.
    if (next == null) next = query.getNext(null);
    return next != null;
  }

  public E next() {
    if (!hasNext()) throw new NoSuchElementException();
    E current = next;
    next = null;
    return current;
  }

  public void remove() {
    // Deletes the query's current object. After a hasNext() call, that is the read-ahead object,
    // not the last one returned.
    query.deleteCurrent();
  }
}
