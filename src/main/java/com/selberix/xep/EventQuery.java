package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheStatement;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a SELECT rewritten to return only %ID, then loads each matching object through the Event by
 * that id. Remote queries read all ids at execute(); local queries read the cursor row by row in
 * getNext().
 */
public final class EventQuery<E> {
  private ResultSet resultSet;
  private String sqlText;
  private Event event;
  private PreparedStatement statement;
  private boolean closed;
  private List ids;
  private int idCounter = 0;
  private Object currentId = null;
  private boolean hasIdKeys = false;

  // used to record user provided parameters for the purpose of performing remote bulk fetch later on
  List<Object> parameters = new ArrayList<Object>();

  /**
   * Constructor
   *
   * @param sql   the SELECT query text
   * @param cc    connection used to prepare the query
   * @param event the Event whose objects the query returns
   */
  EventQuery(String sql, CacheConnection cc, Event event) {
    closed = false;
    sqlText = sql;
    if (!((sqlText.trim().toUpperCase()).startsWith("SELECT"))) {
      throw new XEPException("Not a query: " + sqlText);
    }
    this.event = event;
    ids = new ArrayList();
    // Change select row to select %ID from
    try {
      // Keeps everything after the first word "from" and the one character after it. For example,
      // "select * from T where x=?" becomes "SELECT %ID FROM T where x=?". Without a "from", the
      // SQL that results fails to prepare.
      Matcher from = Pattern.compile("(?i)\\bfrom\\b").matcher(sqlText);
      int i = from.find() ? from.end() + 1 : 4;
      sqlText = "SELECT %ID FROM " + sqlText.substring(i);
      // Without an ORDER BY of its own, the query is ordered by %ID, so rows come back in id
      // order.
      if (!sqlText.toUpperCase().contains(" ORDER BY")) {
        sqlText += " ORDER BY %ID";
      }
      statement = cc.prepareStatement(sqlText);
      // Classes with id keys have string ids read by readObject; all others have long ids read by
      // getObject.
      if (event.persister.getIdKeys(event.clazz) != null) hasIdKeys = true;
    } catch (Exception e) {
      throw new XEPException(e);
    }
  }

  /**
   * sets the value of a parameter that will be substituted at the '?' in the query
   *
   * @param indx  int: the number of the parameter to substitute.  The first parameter is number 1
   * @param value Object: the value of the parameter
   */
  public final void setParameter(int indx, Object value) {
    checkIfClosed();
    try {
      statement.setObject(indx, value);
      // Values are kept at their index and replayed by the remote bulk fetch in executeAndFetchAll.
      while (parameters.size() < indx) parameters.add(null);
      parameters.set(indx - 1, value);
    } catch (SQLException e) {
      throw new XEPException(e);
    }
  }

  /**
   * Executes a query.  Results can then be retrieved with getNext().
   */
  public final void execute() {
    checkIfClosed();
    // Clears the position, so updateCurrent and deleteCurrent fail until getNext returns an
    // object.
    currentId = null;
    try {
      if (event instanceof RemoteEvent) {
        // Runs and drains the cursor under the persister buffer lock, the same lock bulk store and
        // bulk fetch hold while they fill that buffer.
        synchronized (event.persister.buffer) {
          resultSet = statement.executeQuery();
          getAllIds();
        }
      } else resultSet = statement.executeQuery();
    } catch (SQLException e) {
      throw new XEPException(e);
    }
  }

  /**
   * Executes a query and returns results in an array.  Similar to execute() and getNext(), but more efficient
   * if there are a large number of results.
   */
  public final E[] executeAndFetchAll(int splitFactor) {
    // The parallel fetch is used only for remote events with splitFactor of 3 or more and a flat
    // class; everything else goes through execute() and getAll().
    if (event instanceof LocalEvent || splitFactor < 3 ||
            !event.persister.getClassInfo(event.clazz).flat) {
      // Execute the query and populate a resultset
      execute();
      // Get all rows
      List<E> list = getAll();
      E[] resultArray = (E[]) Array.newInstance(event.clazz, list.size());
      resultArray = list.toArray(resultArray);
      return resultArray;
    }
    else {
      // Reuses the prepared statement's server cursor, the rewritten SQL and the recorded
      // parameters; it does not call execute(), so currentId is left unchanged.
      return (E[]) ((RemoteEvent) event).remoteBulkFetch(event.persister.jdbcConnection,
                ((CacheStatement) statement).serverCursorNumber,
                event.persister.getClassInfo(event.clazz),
                sqlText, parameters.toArray(), splitFactor);
    }
  }

  /**
   * Returns next object satisfying the query and positions the query on that object (makes it the current object).
   *
   * @return Object
   */
  public final E getNext(E obj) {
    checkIfClosed();
    // resultSet is assigned only by execute().
    if (resultSet == null) throw new XEPException("execute has not been called.");
    synchronized (this) {
      if (event instanceof RemoteEvent) {
        // Once the ids are used up, this keeps returning null until execute() refills the list.
        if (idCounter == ids.size()) return null;
        currentId = ids.get(idCounter);
        E retVal;
        if (hasIdKeys) {
          retVal = (E) event.readObject(currentId.toString());
        }
        else {
          retVal = (E) event.getObject(((Long) currentId).longValue());

        }
        idCounter++;
        return retVal;
      }
    }
    synchronized (resultSet) {
      try {
        if (resultSet.next()) {
          if (hasIdKeys) {
            currentId =  resultSet.getString(1);
            return (E) event.readObject(currentId.toString());
          }
          else {
            currentId =  resultSet.getLong(1);
            return (E) event.getObject(((Long) currentId).longValue());
          }
        }
        else return null;
      }
      catch (SQLException e) {
        throw new XEPException(e);
      }
    }
  }

  /**
   * Updates current object satisfying the query in the database.  Updating changes the current object.
   *
   * @param obj Object
   */
  public final synchronized void updateCurrent(E obj) {
    checkIfClosed();
    if (currentId == null) throw new XEPException("No current object.");
    if (hasIdKeys) {
      event.updateObject(currentId.toString(), obj);
    }
    else event.updateObject(((Long) currentId).longValue(), obj);
  }

  /**
   * Deletes current object satisfying the query from the database. Deleting changes the current object.
   */
  public final synchronized void deleteCurrent() {
    checkIfClosed();
    if (currentId == null) throw new XEPException("No current object.");
    if (hasIdKeys)
      event.deleteObject(currentId.toString());
    else
      event.deleteObject(((Long) currentId).longValue());
  }

  /**
   * Closes query
   */
  public final synchronized void close() {
    // A second close is a no-op. closed is set only after both closes succeed, so after an
    // SQLException the query still counts as open.
    if (closed) return;
    try {
      if (resultSet != null) resultSet.close();
      statement.close();
    } catch (SQLException e) {
      throw new XEPException(e);
    }
    closed = true;
  }

  /**
   * Returns a list of all the objects that satisfy the query.
   *
   * @return List
   */
  public final List<E> getAll() {
    checkIfClosed();
    List<E> list = new ArrayList<E>();
    E current = null;
    // Continues from the current position, so after earlier getNext calls only the remaining
    // objects are returned.
    while ((current = getNext(current)) != null) {
      list.add(current);
    }
    return list;
  }

  /**
   * Returns an <code>java.util.Iterator</code> that iterates over all the objects that satisfy the EventQuery results.
   *
   * @return java.util.Iterator
   */
  public final EventQueryIterator<E> getIterator() {
    return new EventQueryIterator<E>(this);
  }

  /**
   * Override default fetch depth for query
   *
   * @param depth
   */
  public final void setFetchLevel(int depth) {
    // This sets the fetch level on the shared Event, so every other read through that Event uses
    // it too.
    event.fetchLevel = depth;
  }

  public final int getFetchLevel() {
    return event.fetchLevel;
  }

  private void checkIfClosed() {
    if (closed) throw new XEPException("Query is closed.");
  }

  private void getAllIds() throws SQLException {
    ids.clear();
    while (resultSet.next()) {
      if (hasIdKeys) ids.add(resultSet.getString(1));
      else ids.add(resultSet.getLong(1));
    }
    // Restarts iteration at the first id of the new result.
    idCounter = 0;
  }
}
