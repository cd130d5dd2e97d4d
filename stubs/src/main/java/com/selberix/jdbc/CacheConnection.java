// Stand-in for the server's JDBC connection (com.selberix.jdbc.CacheConnection). It delegates
// plain JDBC (statements, transactions, close) to an H2 connection and hands the XEP wire
// requests (xepCall...) to a com.selberix.server.XepServer on that same H2 connection.
package com.selberix.jdbc;

import com.selberix.server.XepServer;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.dbcp2.DelegatingConnection;

public class CacheConnection extends DelegatingConnection<Connection> {
  private static final AtomicInteger CURSORS = new AtomicInteger();
  private final String host;
  private final XepServer server;
  // cursor number -> the SQL prepared under it, for the bulk fetch 'W'
  final Map<Integer, String> cursors = new ConcurrentHashMap<Integer, String>();
  final InStream in = new InStream();
  private final OutStream out = new OutStream(this);

  public CacheConnection(Connection h2, String host, String namespace) {
    super(h2);
    this.host = host;
    this.server = new XepServer(h2, namespace);
    // the H2 session may be used beside this wrapper, so autocommit and read-only are not cached
    setCacheState(false);
  }

  XepServer server() {
    return server;
  }

  public boolean isServerUnicode() {
    return true;
  }

  public String getServerLocale() {
    return "latin1";
  }

  public String getHostAddress() {
    try {
      return InetAddress.getByName(host).getHostAddress();
    } catch (Exception e) {
      return host;
    }
  }

  /** Prepares sql with %ID read as ID, under a new server cursor number. */
  @Override
  public CacheStatement prepareStatement(String sql) throws SQLException {
    checkOpen();
    String text = sql.replaceAll("(?i)%ID\\b", "ID");
    CacheStatement st = new CacheStatement(this, getDelegateInternal().prepareStatement(text));
    st.serverCursorNumber = CURSORS.incrementAndGet();
    cursors.put(st.serverCursorNumber, text);
    return st;
  }

  private Object call(byte[] buf, byte[] data) throws SQLException {
    checkOpen();
    return server.request(buf, data, cursors);
  }

  /** Sends the request in buf; the reply is dropped. len is not read: the header gives the sizes. */
  public void xepCall(byte[] buf, int len) throws SQLException {
    call(buf, null);
  }

  public byte[] xepCallReturn(byte[] buf, int len) throws SQLException {
    Object r = call(buf, null);
    return r instanceof byte[] ? (byte[]) r : new byte[0];
  }

  public int xepCallError(byte[] buf, int len) throws SQLException {
    Object r = call(buf, null);
    return r instanceof Integer ? (Integer) r : 0;
  }

  @SuppressWarnings("unchecked")
  public List<byte[]> xepCallReturnListByteArrays(byte[] buf, int len) throws SQLException {
    return (List<byte[]>) call(buf, null);
  }

  /** Sends the request in buf with dataLen bytes of data beside it. */
  public byte[] xepSendBytes(byte[] buf, int len, byte[] data, int dataLen) throws SQLException {
    byte[] d = new byte[dataLen];
    System.arraycopy(data, 0, d, 0, dataLen);
    Object r = call(buf, d);
    return r instanceof byte[] ? (byte[]) r : new byte[0];
  }

  /** The stream the result of a bulk store is read from (an InStream). */
  public Object getInMessage() {
    return in;
  }

  /** The stream a bulk store is sent through (an OutStream). */
  public Object getOutMessage() {
    return out;
  }
}
