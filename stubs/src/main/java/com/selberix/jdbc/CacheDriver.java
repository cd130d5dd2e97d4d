// Stand-in for the server's JDBC driver (com.selberix.jdbc.CacheDriver). It maps
// jdbc:Cache://host:port/NAMESPACE to the in-process server stand-in, com.selberix.server.XepServer;
// the host is kept only for CacheConnection.getHostAddress.
package com.selberix.jdbc;

import com.selberix.server.XepServer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public final class CacheDriver implements Driver {
  private static final String PREFIX = "jdbc:Cache://";

  static {
    try {
      DriverManager.registerDriver(new CacheDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  /** Opens the namespace's database; user and password are not checked. */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    String rest = url.substring(PREFIX.length());
    int slash = rest.indexOf('/');
    String namespace = slash < 0 ? "" : rest.substring(slash + 1).split("[;?]")[0];
    if (namespace.length() == 0) throw new SQLException("No namespace in " + url);
    String host = slash < 0 ? rest : rest.substring(0, slash);
    if (host.lastIndexOf(':') > 0) host = host.substring(0, host.lastIndexOf(':'));
    return new CacheConnection(XepServer.open(namespace), host, namespace);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
