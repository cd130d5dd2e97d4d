// Stand-in for the JDBC driver's output message (com.selberix.jdbc.OutStream): it runs the bulk
// store 'G' on the server stand-in and leaves the result code in the connection's InStream.
package com.selberix.jdbc;

import java.sql.SQLException;

public class OutStream {
  private final CacheConnection connection;

  OutStream(CacheConnection connection) {
    this.connection = connection;
  }

  /** Runs the bulk store: header as EventPersister.header, buffer[0..length) the class name and records. */
  public void writeHeaderAndSend(byte[] header, byte[] buffer, int length) throws SQLException {
    if (connection.isClosed()) throw new SQLException("Connection is closed.");
    connection.in.errorCode = connection.server().bulkStore(header, buffer, length);
  }
}
