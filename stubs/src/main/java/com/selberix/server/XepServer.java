// Stand-in for the database server that the XEP client talks to. It keeps each namespace in an
// in-memory H2 database: globals in one table, the class registry that %apiXEP LoadClass fills,
// one SQL view per compiled class, and routines that a run registers as Java code. The JDBC
// stand-in (com.selberix.jdbc) hands it the client's wire requests; the local Globals stand-in
// calls its methods directly.
package com.selberix.server;

import com.selberix.xep.internal.VList;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One instance per client connection; all its work runs on that connection's H2 session, so the
 * client's transactions cover it. Global names are kept without '^'; a subscript is canonical: the
 * keys without their quotes, joined by "||".
 */
public final class XepServer {

  /** A server routine (function, procedure or class method) registered by a run. */
  public interface Routine {
    Object call(Object[] args) throws Exception;
  }

  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
  private static final String[] FUNCTIONS = {null, "Handshake", "GetMetaData", "CompareTimestamp",
      "LoadClass", "Compile", "DeleteClass", "DeleteObject", "UpdateObject", "DeleteExtent",
      "IsExtentEmpty", "CleanUpExtent", "StartIndexing", "StopIndexing", "WaitForIndexing",
      "InsertObjectNoId", "InsertObject", "GetGlobalName"};
  private static final Map<String, Routine> ROUTINES = new ConcurrentHashMap<String, Routine>();
  // per namespace: the class registry, and the statements of a session in autocommit that keeps the
  // id counters (so they are outside the clients' transactions)
  private static final Map<String, Map<String, Cls>> REGISTRY = new HashMap<String, Map<String, Cls>>();
  private static final Map<String, PreparedStatement[]> COUNTERS = new HashMap<String, PreparedStatement[]>();

  /** A class definition as LoadClass read it. */
  private static final class Cls {
    String name, table, stamp = "", flags = "1", idkey;
    boolean abstr;
    List<String> supers = new ArrayList<String>();
    List<String[]> props = new ArrayList<String[]>();
    int indexCount;
  }

  private final Connection h2;
  private final String namespace;
  private final Map<String, Cls> classes;
  private final Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

  public XepServer(Connection h2, String namespace) {
    this.h2 = h2;
    this.namespace = namespace.toUpperCase();
    synchronized (REGISTRY) {
      Map<String, Cls> m = REGISTRY.get(this.namespace);
      if (m == null) REGISTRY.put(this.namespace, m = new ConcurrentHashMap<String, Cls>());
      classes = m;
    }
  }

  /** Registers (or, with r == null, removes) routine entry of owner (a routine or class name). */
  public static void register(String owner, String entry, Routine r) {
    if (r == null) ROUTINES.remove(owner + "\u0000" + entry);
    else ROUTINES.put(owner + "\u0000" + entry, r);
  }

  /** Opens a session on the namespace's database (names are case-blind), creating its tables once. */
  public static Connection open(String namespace) throws SQLException {
    String ns = namespace.toUpperCase();
    String url = "jdbc:h2:mem:" + ns + ";DB_CLOSE_DELAY=-1";
    synchronized (COUNTERS) {
      if (!COUNTERS.containsKey(ns)) {
        Connection a = org.h2.Driver.load().connect(url, new Properties());
        Statement s = a.createStatement();
        s.execute("CREATE TABLE IF NOT EXISTS XEP_GLOBALS(G VARCHAR NOT NULL, S VARCHAR NOT NULL, V VARBINARY, PRIMARY KEY(G, S))");
        s.execute("CREATE TABLE IF NOT EXISTS XEP_COUNTERS(G VARCHAR PRIMARY KEY, N BIGINT)");
        s.execute("CREATE ALIAS IF NOT EXISTS XEP_ELEM DETERMINISTIC FOR 'com.selberix.server.XepServer.element'");
        s.close();
        COUNTERS.put(ns, new PreparedStatement[] {a.prepareStatement("SELECT N FROM XEP_COUNTERS WHERE G = ?"),
            a.prepareStatement("MERGE INTO XEP_COUNTERS KEY(G) VALUES(?, ?)"), a.prepareStatement("DELETE FROM XEP_COUNTERS WHERE G = ?")});
      }
    }
    Connection c = org.h2.Driver.load().connect(url, new Properties());
    Statement s = c.createStatement();
    s.execute("SET LOCK_TIMEOUT 10000");
    s.close();
    return c;
  }

  /** H2 function XEP_ELEM: the string form of element pos (from 1) of a stored $list, or null. */
  public static String element(byte[] record, int pos) {
    if (record == null) return null;
    try {
      VList l = new VList(record, true, "latin1");
      for (int i = 1; i < pos && !l.atEnd(); i++) l.getBytes();
      return l.atEnd() ? null : l.getString();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Canonical subscript of local keys: ^G(5), ^G("5") and {5L} all give "5"; "A","7" gives A||7. */
  public static String subscript(Object... keys) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; keys != null && i < keys.length; i++) {
      String k = String.valueOf(keys[i]);
      sb.append(i > 0 ? "||" : "").append(k.startsWith("\"") ? canon(k) : k);
    }
    return sb.toString();
  }

  /** Canonical form of subscript text as it stands between the parentheses: "A","7" or 5,6. */
  private static String canon(String t) {
    StringBuilder sb = new StringBuilder();
    int i = 0, n = t.length();
    while (true) {
      while (i < n && t.charAt(i) == ' ') i++;
      if (i < n && t.charAt(i) == '"') {
        for (i++; i < n; i++) { // "" inside quotes stands for one quote
          char ch = t.charAt(i);
          if (ch != '"') sb.append(ch);
          else if (i + 1 < n && t.charAt(i + 1) == '"') sb.append(t.charAt(++i));
          else { i++; break; }
        }
        while (i < n && t.charAt(i) != ',') i++;
      } else {
        int e = t.indexOf(',', i);
        if (e < 0) e = n;
        sb.append(t.substring(i, e).trim());
        i = e;
      }
      if (i >= n) return sb.toString();
      sb.append("||");
      i++;
    }
  }

  // ---- globals

  private PreparedStatement ps(String sql) throws SQLException {
    PreparedStatement p = statements.get(sql);
    if (p == null || p.isClosed()) statements.put(sql, p = h2.prepareStatement(sql));
    return p;
  }

  private static RuntimeException fail(Exception e) {
    return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
  }

  /** The value of global(sub), or null when the node is absent. */
  public synchronized byte[] get(String global, String sub) {
    try {
      PreparedStatement p = ps("SELECT V FROM XEP_GLOBALS WHERE G = ? AND S = ?");
      p.setString(1, global);
      p.setString(2, sub);
      ResultSet rs = p.executeQuery();
      byte[] v = rs.next() ? rs.getBytes(1) : null;
      rs.close();
      return v;
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  public boolean exists(String global, String sub) {
    return get(global, sub) != null;
  }

  public synchronized void set(String global, String sub, byte[] value) {
    try {
      PreparedStatement p = ps("MERGE INTO XEP_GLOBALS KEY(G, S) VALUES(?, ?, ?)");
      p.setString(1, global);
      p.setString(2, sub);
      p.setBytes(3, value == null ? new byte[0] : value);
      p.executeUpdate();
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  /** The next new id of global; the counter is not part of any transaction, like $increment. */
  public long next(String global) {
    return reserve(global, 1);
  }

  /** Takes n ids in a row from global's counter and returns the first. */
  private long reserve(String global, int n) {
    PreparedStatement[] p = counters();
    synchronized (p) {
      try {
        p[0].setString(1, global);
        ResultSet rs = p[0].executeQuery();
        long last = rs.next() ? rs.getLong(1) : 0;
        rs.close();
        p[1].setString(1, global);
        p[1].setLong(2, last + n);
        p[1].executeUpdate();
        return last + 1;
      } catch (SQLException e) {
        throw fail(e);
      }
    }
  }

  /** The namespace's counter statements: read, write, reset. */
  private PreparedStatement[] counters() {
    synchronized (COUNTERS) {
      return COUNTERS.get(namespace);
    }
  }

  /** Kills global(sub) with the nodes below it; sub null or "" kills the whole global and its counter. */
  public synchronized void kill(String global, String sub) {
    try {
      if (sub == null || sub.equals("")) {
        PreparedStatement p = ps("DELETE FROM XEP_GLOBALS WHERE G = ?");
        p.setString(1, global);
        p.executeUpdate();
        resetCounter(global);
        return;
      }
      PreparedStatement p = ps("DELETE FROM XEP_GLOBALS WHERE G = ? AND (S = ? OR LEFT(S, ?) = ?)");
      p.setString(1, global);
      p.setString(2, sub);
      p.setInt(3, sub.length() + 2);
      p.setString(4, sub + "||");
      p.executeUpdate();
    } catch (SQLException e) {
      throw fail(e);
    }
  }

  private void resetCounter(String global) throws SQLException {
    PreparedStatement[] p = counters();
    synchronized (p) {
      p[2].setString(1, global);
      p[2].executeUpdate();
    }
  }

  // ---- routines

  /** Runs a registered routine; owner %apiXEP runs the api functions. */
  public Object routine(String owner, String entry, Object[] args) {
    if ("%apiXEP".equals(owner)) return api(entry, args);
    Routine r = ROUTINES.get(owner + "\u0000" + entry);
    if (r == null) throw new IllegalStateException("<NOROUTINE> " + entry + "^" + owner);
    try {
      return r.call(args == null ? new Object[0] : args);
    } catch (Exception e) {
      throw fail(e);
    }
  }

  // ---- class registry

  private Cls primary(Cls c) {
    return c.supers.isEmpty() || c.supers.get(0).equals(c.name) ? null : classes.get(c.supers.get(0));
  }

  /** The classes from the root (reached through the primary supers) down to c. */
  private List<Cls> chain(Cls c) {
    LinkedList<Cls> l = new LinkedList<Cls>();
    for (Cls k = c; k != null && !l.contains(k); k = primary(k)) l.addFirst(k);
    return l;
  }

  private boolean serial(Cls c) {
    for (Cls k : chain(c)) if (k.supers.contains("%Library.SerialObject")) return true;
    return false;
  }

  /** The extent's global (without '^'): the root's name + "D"; "" for a serial class. */
  private String global(Cls c) {
    return serial(c) ? "" : chain(c).get(0).name + "D";
  }

  /** "" for a root, else "~" + the classes below the root down to c, joined by "~", + "~". */
  private String path(Cls c) {
    List<Cls> l = chain(c);
    if (l.size() < 2) return "";
    StringBuilder sb = new StringBuilder("~");
    for (Cls k : l.subList(1, l.size())) sb.append(k.name).append('~');
    return sb.toString();
  }

  /** The IDKEY fields joined by ':', own or inherited, or null. */
  private String idkey(Cls c) {
    List<Cls> l = chain(c);
    for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).idkey != null) return l.get(i).idkey;
    return null;
  }

  private static Cls parse(String xml) throws Exception {
    Element ce = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Class").item(0);
    Cls c = new Cls();
    c.name = ce.getAttribute("name");
    for (Node n = ce.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element e = (Element) n;
      String tag = e.getTagName(), text = e.getTextContent().trim();
      if (tag.equals("Super")) {
        for (String s : text.split(",")) if (s.trim().length() > 0) c.supers.add(s.trim());
      } else if (tag.equals("Abstract")) c.abstr = text.equals("1");
      else if (tag.equals("SqlTableName")) c.table = text;
      else if (tag.equals("Parameter") && e.getAttribute("name").equals("IMPORTTIMESTAMP")) c.stamp = child(e, "Default");
      else if (tag.equals("Parameter") && e.getAttribute("name").equals("IMPORTFLAGS")) c.flags = child(e, "Default");
      else if (tag.equals("Property")) c.props.add(new String[] {e.getAttribute("name"), child(e, "Type")});
      else if (tag.equals("Index")) {
        if (child(e, "IdKey").equals("1")) c.idkey = child(e, "Properties").replace(',', ':');
        else c.indexCount++;
      }
    }
    return c;
  }

  private static String child(Element e, String tag) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return n.getTextContent().trim();
    return "";
  }

  private static String lit(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  private static String quote(String s) {
    return "\"" + s.toUpperCase().replace("\"", "\"\"") + "\"";
  }

  /** The view's name: schema from the package (dots as underscores), table from SqlTableName. */
  private static String view(Cls c) {
    int dot = c.name.lastIndexOf('.');
    return quote(dot < 0 ? "SQLUser" : c.name.substring(0, dot).replace('.', '_')) + "." + quote(c.table);
  }

  private static boolean hasView(Cls c, boolean serial) {
    return !c.abstr && !serial && c.table != null && c.table.length() > 0;
  }

  private String compile(Cls c) throws SQLException {
    if (!hasView(c, serial(c))) return "";
    StringBuilder sb = new StringBuilder("SELECT ").append(idkey(c) == null ? "CAST(S AS BIGINT)" : "S").append(" AS \"ID\"");
    Set<String> names = new HashSet<String>();
    names.add("ID");
    int pos = 2;
    for (Cls k : chain(c)) {
      for (String[] p : k.props) {
        String t = p[1], type = t.equals("%Library.Integer") || t.equals("%Library.BigInt") || t.equals("%Library.Boolean") ? "BIGINT"
            : t.equals("%Library.Double") ? "DOUBLE" : t.equals("%Library.Numeric") ? "DECFLOAT"
            : t.equals("%Library.TimeStamp") ? "TIMESTAMP(9)" : t.equals("%Library.Date") ? "DATE"
            : t.equals("%Library.Time") ? "TIME" : null;
        String col = "XEP_ELEM(V, " + pos++ + ")";
        if (names.add(p[0].toUpperCase()))
          sb.append(", ").append(type == null ? col : "CAST(NULLIF(" + col + ", '') AS " + type + ")").append(" AS ").append(quote(p[0]));
      }
    }
    sb.append(" FROM XEP_GLOBALS WHERE G = ").append(lit(global(c)));
    if (path(c).length() > 0) sb.append(" AND XEP_ELEM(V, 1) LIKE ").append(lit("%" + path(c) + "%"));
    Statement s = h2.createStatement();
    try {
      s.execute("CREATE SCHEMA IF NOT EXISTS " + view(c).substring(0, view(c).indexOf("\".\"") + 1));
      s.execute("CREATE OR REPLACE VIEW " + view(c) + " AS " + sb);
      return "";
    } catch (SQLException e) {
      return "Compile " + c.name + ": " + e.getMessage();
    } finally {
      s.close();
    }
  }

  /** Deletes c's extent: the whole global for a root, else the rows whose %%CLASSNAME holds c's path. */
  private void deleteExtent(Cls c) throws SQLException {
    if (serial(c)) return;
    if (path(c).length() == 0) {
      kill(global(c), null);
      return;
    }
    PreparedStatement p = ps("DELETE FROM XEP_GLOBALS WHERE G = ? AND XEP_ELEM(V, 1) LIKE ?");
    p.setString(1, global(c));
    p.setString(2, "%" + path(c) + "%");
    p.executeUpdate();
  }

  private boolean extentEmpty(Cls c) throws SQLException {
    if (c == null || serial(c)) return true;
    boolean sub = path(c).length() > 0;
    PreparedStatement p = ps("SELECT 1 FROM XEP_GLOBALS WHERE G = ?" + (sub ? " AND XEP_ELEM(V, 1) LIKE ?" : "") + " LIMIT 1");
    p.setString(1, global(c));
    if (sub) p.setString(2, "%" + path(c) + "%");
    ResultSet rs = p.executeQuery();
    boolean empty = !rs.next();
    rs.close();
    return empty;
  }

  // ---- %apiXEP

  private static String text(Object[] a, int i) {
    Object o = a != null && i < a.length ? a[i] : null;
    return o == null ? "" : o instanceof byte[] ? new String((byte[]) o, LATIN1) : o.toString();
  }

  private static byte[] bytes(Object[] a, int i) {
    Object o = a != null && i < a.length ? a[i] : null;
    return o == null ? new byte[0] : o instanceof byte[] ? (byte[]) o : o.toString().getBytes(LATIN1);
  }

  /** Runs %apiXEP function fn; args may be String, Integer, Long or byte[]. Gives a String or a Long. */
  public synchronized Object api(String fn, Object[] args) {
    if (!java.util.Arrays.asList(FUNCTIONS).contains(fn)) throw new IllegalArgumentException("Unknown XEP function " + fn);
    try {
      String name = text(args, 0);
      // a Java class name (p.Outer$Inner, my_pkg.C) also finds its class, as server names hold no '_' or '$'
      Cls c = classes.get(classes.containsKey(name) ? name : name.replace("_", "").replace('$', '.'));
      String missing = "Class " + name + " does not exist";
      if (fn.equals("Handshake")) return "1:1:latin1";
      if (fn.equals("LoadClass")) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(text(args, i));
        Cls k = parse(sb.toString());
        classes.put(k.name, k);
        return "";
      }
      if (fn.equals("CompareTimestamp")) return c == null ? "false" : c.stamp.equals(text(args, 1)) ? "true" : "recompiled";
      if (fn.equals("GetGlobalName")) return "^" + (c == null ? name + "D" : chain(c).get(0).name + "D");
      if (fn.equals("IsExtentEmpty")) return extentEmpty(c) ? "1" : "0";
      if (fn.equals("GetMetaData")) {
        if (c == null) return "-1," + missing;
        String id = idkey(c);
        StringBuilder sb = new StringBuilder(c.stamp).append(',').append(c.flags).append(',')
            .append(serial(c) ? "" : "^" + global(c)).append(",0,").append(c.indexCount).append(',')
            .append(id == null ? "%%" : id).append(",%%CLASSNAME,%Library.String");
        for (String[] p : c.props) sb.append(',').append(p[0]).append(',').append(p[1]);
        return sb.toString();
      }
      if (c == null && !fn.equals("DeleteExtent") && !fn.equals("CleanUpExtent") && !fn.equals("DeleteClass")) return missing;
      if (fn.equals("Compile")) return compile(c);
      if (fn.equals("DeleteClass")) {
        if (c != null && hasView(c, serial(c))) {
          Statement s = h2.createStatement();
          s.execute("DROP VIEW IF EXISTS " + view(c));
          s.close();
        }
        if (c != null) classes.remove(c.name);
        return "";
      }
      if (fn.equals("DeleteExtent") || fn.equals("CleanUpExtent")) {
        if (c != null) deleteExtent(c);
        return "";
      }
      if (fn.endsWith("Indexing")) return "";
      String g = global(c);
      if (fn.equals("InsertObjectNoId")) {
        long id = next(g);
        set(g, String.valueOf(id), bytes(args, 1));
        return Long.valueOf(id);
      }
      if (fn.equals("InsertObject")) {
        VList l = new VList(bytes(args, 1), true, "latin1");
        StringBuilder sb = new StringBuilder();
        while (!l.atEnd()) sb.append(sb.length() > 0 ? "||" : "").append(l.getString());
        set(g, sb.toString(), bytes(args, 2));
        return "";
      }
      String sub = subscript(text(args, 1));
      if (!exists(g, sub)) return "Object " + text(args, 1) + " does not exist in " + name;
      if (fn.equals("DeleteObject")) kill(g, sub);
      else if (fn.equals("UpdateObject")) {
        byte[] data = bytes(args, 3);
        int len = Math.min(data.length, Integer.parseInt(text(args, 2)));
        byte[] v = new byte[len];
        System.arraycopy(data, 0, v, 0, len);
        set(g, sub, v);
      }
      return "";
    } catch (Exception e) {
      throw fail(e);
    }
  }

  // ---- wire requests

  private static int int4(byte[] b, int off) {
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
  }

  private static byte[] copy(byte[] b, int off, int len) {
    byte[] r = new byte[len];
    System.arraycopy(b, off, r, 0, len);
    return r;
  }

  private static VList list(Object... values) {
    VList l = new VList(true, "latin1");
    for (Object v : values) l.append(v);
    return l;
  }

  /** The elements of a $list from the current position to its end. */
  private static Object[] rest(VList l) {
    List<Object> r = new ArrayList<Object>();
    while (!l.atEnd()) r.add(l.getObject());
    return r.toArray();
  }

  /** {name, canonical subscript} of "^G(5)" or "^G" text. */
  private static String[] ref(String r) {
    int p = r.indexOf('(');
    String g = r.substring(r.startsWith("^") ? 1 : 0, p < 0 ? r.length() : p);
    return new String[] {g, p < 0 ? "" : canon(r.substring(p + 1, Math.max(p + 1, r.lastIndexOf(')'))))};
  }

  /**
   * Runs one wire request: header in buf[0..13], payload from offset 14; data is the separate
   * byte block of 'N'. Gives the reply bytes, an Integer for 'E', or a List of chunks for 'W'.
   * cursors maps the connection's cursor numbers to their SQL.
   */
  public synchronized Object request(byte[] buf, byte[] data, Map<Integer, String> cursors) throws SQLException {
    try {
      int plen = int4(buf, 0), c1 = int4(buf, 4), c2 = int4(buf, 8);
      char code = (char) buf[13];
      if (code == 'F' || code == 'M' || code == 'W') {
        VList l = new VList(copy(buf, 14, plen), true, "latin1");
        if (code == 'F') {
          l.getObject(); // parameter count
          Object r = api(FUNCTIONS[c1], rest(l));
          return list("".equals(r) ? null : r).copyData();
        }
        if (code == 'W') return fetch(classes.get(l.getString()), cursors.get(c2), l);
        String n1 = l.getString(), n2 = l.getString();
        l.getObject();
        boolean fn = c1 == 0 || c1 == 1 || c1 == 4;
        Object r = routine(fn ? n2 : n1, fn ? n1 : n2, rest(l));
        if (c1 == 1 || c1 == 3) return list(r).copyData();
        if (c1 == 0 || c1 == 2) return new byte[0];
        return r == null ? new byte[0] : r instanceof byte[] ? (byte[]) r : r instanceof VList ? ((VList) r).copyData()
            : r.toString().getBytes(LATIN1);
      }
      if (code == 'Q' || code == 'V') {
        VList l = new VList(copy(buf, 14, plen), true, "latin1");
        String id = l.getString();
        l.getString();
        byte[] v = get(ref(l.getString())[0], id);
        return v == null ? new byte[0] : v;
      }
      String[] g = ref(new String(buf, 14, c1));
      if (code == 'S' || code == 'K' || code == 'U' || code == 'N') {
        long id = next(g[0]);
        set(g[0], String.valueOf(id), code == 'N' ? copy(data, 0, c2) : copy(buf, 14 + c1, c2));
        return list(id).copyData();
      }
      if (code == 'I') set(g[0], g[1], copy(buf, 14 + c1, c2));
      else if (code == 'O') {
        byte[] v = get(g[0], g[1]);
        return v == null ? new byte[0] : v;
      } else if (code == 'E') return exists(g[0], g[1]) ? 1 : 0;
      else if (code == 'B') {
        long first = reserve(g[0], c2);
        int off = 14 + c1;
        for (int i = 0; i < c2; i++) {
          int len = int4(buf, off);
          set(g[0], String.valueOf(first + i), copy(buf, off + 4, len));
          off += 4 + len;
        }
        if (off != 14 + plen) throw new SQLException("Payload length " + plen + " does not match its records");
        return list(first, first + c2 - 1).copyData();
      } else throw new SQLException("Unknown request " + code);
      return list().copyData();
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /** 'W': reruns the cursor's SQL with the params left in l; chunks of ~1 MB of the rows' records. */
  private List<byte[]> fetch(Cls c, String sql, VList l) throws SQLException {
    if (c == null || sql == null) throw new SQLException("Unknown class or cursor");
    l.getObject();
    Object[] params = rest(l);
    String g = global(c);
    List<byte[]> chunks = new ArrayList<byte[]>();
    VList chunk = new VList(true, "latin1");
    PreparedStatement p = h2.prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) p.setObject(i + 1, params[i]);
      ResultSet rs = p.executeQuery();
      while (rs.next()) {
        byte[] v = get(g, rs.getString(1));
        if (v == null) continue;
        chunk.append(v);
        if (chunk.getLength() > 1000000) {
          chunks.add(chunk.copyData());
          chunk.clear();
        }
      }
    } finally {
      p.close();
    }
    if (chunk.getLength() > 0) chunks.add(chunk.copyData());
    return chunks;
  }

  /** 'G' bulk store: header bytes 4-7 id key type, 8-11 count; buffer as RemoteEvent.bulkStore lays it out. 0 = done. */
  public synchronized int bulkStore(byte[] header, byte[] buffer, int length) {
    try {
      int type = int4(header, 4), count = int4(header, 8), off = 4 + int4(buffer, 0);
      Cls c = classes.get(new String(buffer, 4, off - 4));
      if (c == null) return 400;
      String g = global(c);
      long id = (type & 1) != 0 || count == 0 ? 0 : reserve(g, count);
      for (int i = 0; i < count; i++) {
        String sub;
        if ((type & 1) != 0) {
          int len = int4(buffer, off);
          String t = new String(buffer, off + 4, len);
          sub = type == 1 ? canon(t) : t;
          off += 4 + len;
        } else sub = String.valueOf(id++);
        int len = int4(buffer, off);
        set(g, sub, copy(buffer, off + 4, len));
        off += 4 + len;
      }
      return 0;
    } catch (Exception e) {
      return 400;
    }
  }
}
