// Stand-in for the JDBC driver's input message (com.selberix.jdbc.InStream): it only holds the
// result code of the last bulk store sent through the connection's OutStream.
package com.selberix.jdbc;

public class InStream {
  volatile int errorCode;

  /** The result code of the last bulk store: 0 when it succeeded. */
  public int readHeaderXEP(boolean ignored) {
    return errorCode;
  }
}
