// Stand-in for the Globals API's connection factory (com.selberix.globals.internal.isc.ConnectionContextInternal).
// It hands out a new GlobalsConnectionJNIInternal, which works on the in-process server stand-in.
package com.selberix.globals.internal.isc;

/**
 * Gives out local (in-process) connections.
 */
public final class ConnectionContextInternal {

  private ConnectionContextInternal() {
  }

  /** Returns a new, not yet connected, connection. */
  public static GlobalsConnectionJNIInternal getConnection() {
    return new GlobalsConnectionJNIInternal();
  }
}
