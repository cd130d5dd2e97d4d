// Stand-in for the Globals API's node reference (com.selberix.globals.internal.isc.NodeReferenceJNIInternal).
// A node on one global, kept in the server stand-in's globals table (com.selberix.server.XepServer), the same
// rows the remote requests read and write. Subscripts are stored in the stand-in's canonical form.
package com.selberix.globals.internal.isc;

import com.selberix.server.XepServer;
import com.selberix.xep.XEPException;

import java.util.Arrays;

/**
 * Reads and writes the nodes of one global.
 */
public class NodeReferenceJNIInternal {

  private final XepServer server;
  private final String global;
  private volatile boolean closed;

  NodeReferenceJNIInternal(XepServer server, String globalName) {
    if (globalName == null || globalName.length() == 0) throw new XEPException("No global name given.");
    this.server = server;
    this.global = globalName.charAt(0) == '^' ? globalName.substring(1) : globalName;
  }

  private void check() {
    if (closed) throw new XEPException("Node reference to ^" + global + " is closed.");
  }

  private static XEPException wrap(Exception ex) {
    return ex instanceof XEPException ? (XEPException) ex : new XEPException(ex);
  }

  /** The value at the subscripts, or null when there is none. */
  public byte[] getBytes(Object... subscripts) {
    check();
    try {
      return server.get(global, XepServer.subscript(subscripts));
    } catch (Exception ex) {
      throw wrap(ex);
    }
  }

  /** Whether a value is stored at the subscripts. */
  public boolean exists(Object[] subscripts) {
    check();
    try {
      return server.exists(global, XepServer.subscript(subscripts));
    } catch (Exception ex) {
      throw wrap(ex);
    }
  }

  /** Stores data[offset, offset + length) at the subscripts. */
  public void setFromRegion(byte[] data, int offset, int length, Object[] subscripts) {
    check();
    try {
      server.set(global, XepServer.subscript(subscripts), Arrays.copyOfRange(data, offset, offset + length));
    } catch (Exception ex) {
      throw wrap(ex);
    }
  }

  /** Stores data[offset, offset + length) under a new id from the global's counter, and returns the id. */
  public long setNextSubNode(byte[] data, int offset, int length) {
    check();
    byte[] value = Arrays.copyOfRange(data, offset, offset + length);
    try {
      synchronized (server) {
        long id = server.next(global);
        server.set(global, XepServer.subscript(Long.valueOf(id)), value);
        return id;
      }
    } catch (Exception ex) {
      throw wrap(ex);
    }
  }

  /** Marks the node closed; later calls on it throw. */
  public void close() {
    closed = true;
  }
}
