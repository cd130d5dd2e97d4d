// Stand-in for the server's JDBC prepared statement (com.selberix.jdbc.CacheStatement): an H2
// statement that carries the server cursor number the bulk fetch 'W' reruns it by.
package com.selberix.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.apache.commons.dbcp2.DelegatingPreparedStatement;

public class CacheStatement extends DelegatingPreparedStatement {
  public int serverCursorNumber;
  private final CacheConnection connection;

  public CacheStatement(CacheConnection connection, PreparedStatement statement) {
    super(connection, statement);
    this.connection = connection;
  }

  /** Closes the statement and forgets its cursor. */
  @Override
  public void close() throws SQLException {
    connection.cursors.remove(serverCursorNumber);
    super.close();
  }
}
