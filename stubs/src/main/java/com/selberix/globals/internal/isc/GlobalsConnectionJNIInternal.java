// Stand-in for the Globals API's in-process connection (com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal).
// It opens the namespace's H2 database through the server stand-in (com.selberix.server.XepServer), so data
// stored locally can be read remotely and the other way round. Routine calls run the routines registered with
// the stand-in; transactions are nested levels on the H2 connection.
package com.selberix.globals.internal.isc;

import com.selberix.globals.Connection;
import com.selberix.jdbc.CacheConnection;
import com.selberix.server.XepServer;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.VList;

import java.nio.charset.StandardCharsets;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * A local connection to one namespace.
 */
public class GlobalsConnectionJNIInternal implements Connection {

  private String namespace;
  private java.sql.Connection h2;
  private XepServer server;
  // Current nesting level; savepoints.get(i) marks the start of level i + 2.
  private int level;
  private final List<Savepoint> savepoints = new ArrayList<Savepoint>();

  public synchronized void connect(String namespace, String user, String password) {
    if (namespace == null || namespace.length() == 0) throw new XEPException("No namespace given.");
    // A second connect drops the earlier connection.
    if (h2 != null) close();
    try {
      java.sql.Connection c = XepServer.open(namespace);
      server = new XepServer(c, namespace);
      h2 = c;
      this.namespace = namespace;
      level = 0;
      savepoints.clear();
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  public synchronized void close() {
    if (h2 == null) return;
    try {
      if (level > 0) h2.rollback();
      h2.close();
    } catch (Exception ex) {
      throw new XEPException(ex);
    } finally {
      h2 = null;
      server = null;
      level = 0;
      savepoints.clear();
    }
  }

  /** The server for this connection; throws when not connected. */
  XepServer server() {
    XepServer s = server;
    if (s == null) throw new XEPException("Not connected.");
    return s;
  }

  // Runs a function or procedure: %apiXEP functions by name, anything else as a registered routine.
  private Object function(String functionName, String routineName, Object[] args) {
    if (args == null) args = new Object[0];
    XepServer s = server();
    try {
      if ("%apiXEP".equals(routineName)) return s.api(functionName, args);
      return s.routine(routineName, functionName, args);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  // Runs a registered class method.
  private Object method(String className, String methodName, Object[] args) {
    if (args == null) args = new Object[0];
    XepServer s = server();
    try {
      return s.routine(className, methodName, args);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  // A routine's value as bytes: byte[] as is, a VList's data, a String's latin-1 bytes.
  private static byte[] bytes(Object value) {
    if (value == null || value instanceof byte[]) return (byte[]) value;
    if (value instanceof VList) return ((VList) value).copyData();
    if (value instanceof String) return ((String) value).getBytes(StandardCharsets.ISO_8859_1);
    throw new XEPException("Routine returned " + value.getClass().getName() + ", not bytes or a list.");
  }

  // A list reader over a routine's value; null when it returned nothing.
  private static VList list(Object value) {
    byte[] b = bytes(value);
    return b == null ? null : new VList(b, true, "latin1");
  }

  public Object callFunction(String functionName, String routineName, Object... args) {
    return function(functionName, routineName, args);
  }

  public void callProcedure(String procedureName, String routineName, Object... args) {
    function(procedureName, routineName, args);
  }

  public Object callClassMethod(String className, String methodName, Object... args) {
    return method(className, methodName, args);
  }

  public void callVoidClassMethod(String className, String methodName, Object... args) {
    method(className, methodName, args);
  }

  public Object callBytesFunction(String functionName, String routineName, Object... args) {
    return bytes(function(functionName, routineName, args));
  }

  public Object callBytesClassMethod(String className, String methodName, Object... args) {
    return bytes(method(className, methodName, args));
  }

  public VList callListFunction(String functionName, String routineName, Object... args) {
    return list(function(functionName, routineName, args));
  }

  public VList callListClassMethod(String className, String methodName, Object... args) {
    return list(method(className, methodName, args));
  }

  /** A new JDBC connection (a CacheConnection) on the same namespace's database. */
  public Object getJDBCConnection() {
    String ns;
    synchronized (this) {
      server();
      ns = namespace;
    }
    try {
      return new CacheConnection(XepServer.open(ns), "localhost", ns);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  public synchronized void startTransaction() {
    server();
    try {
      if (level == 0) h2.setAutoCommit(false);
      else savepoints.add(h2.setSavepoint());
      level++;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  public synchronized void commit() {
    server();
    if (level == 0) return;
    try {
      if (level == 1) {
        h2.commit();
        h2.setAutoCommit(true);
      } else {
        h2.releaseSavepoint(savepoints.remove(savepoints.size() - 1));
      }
      level--;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  public synchronized void rollback() {
    server();
    if (level == 0) return;
    try {
      h2.rollback();
      h2.setAutoCommit(true);
    } catch (Exception ex) {
      throw new XEPException(ex);
    } finally {
      savepoints.clear();
      level = 0;
    }
  }

  public synchronized void rollback(int to) {
    if (to < 0) throw new XEPException("Invalid transaction level " + to + ".");
    if (to == 0) {
      rollback();
      return;
    }
    server();
    // Nothing was started above this level.
    if (to >= level) return;
    try {
      h2.rollback(savepoints.get(to - 1));
      while (savepoints.size() > to - 1) savepoints.remove(savepoints.size() - 1);
      level = to;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  public synchronized int transactionLevel() {
    return level;
  }

  /** A node on the global of that name (given without '^'). */
  public NodeReferenceJNIInternal createNodeReferenceInternal(String globalName) {
    return new NodeReferenceJNIInternal(server(), globalName);
  }
}
