/*
 * JUnit tests of EventPersister connections, made either remotely (host and port) or locally
 * (namespace only). They cover the handshake and close, connect argument checks, calls to routines
 * registered with XepServer, transactions, native SQL through getJDBCConnection, objects stored by
 * one kind of connection and read by the other, streams, and the closing of node references. Each
 * test opens persisters through open, which records them so that closeAll closes them after the
 * test. Every test uses namespaces of its own, so stored rows never mix between tests.
 */
package com.selberix.xep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.server.XepServer;
import com.selberix.xep.internal.VList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectionTest {

  /** A stored object; its view is com_selberix_xep_ConnectionTest.Person. */
  public static class Person {
    /**
     * Read back as the name column by names and by the native SQL test.
     */
    String name;
    int age;

    /**
     * Used when a stored Person is read back into a new instance; EventTest shows that a class
     * without a no-argument constructor fails to be fetched.
     */
    Person() {
    }

    Person(String name, int age) {
      this.name = name;
      this.age = age;
    }
  }

  /**
   * The binary name of the nested class, with its $ separator, used both for importSchema and for
   * getEvent.
   */
  private static final String PERSON = Person.class.getName();
  /**
   * Holds every persister made by open, including one whose connect throws, because it is added
   * before connect runs.
   */
  private final List<EventPersister> opened = new ArrayList<EventPersister>();

  @AfterEach
  void closeAll() {
    // Persisters a test already closed are closed a second time here, as in the close tests below,
    // so a repeated close must not throw.
    for (EventPersister p : opened) p.close();
  }

  /**
   * Remote connects go to localhost on port 1972 and local ones pass only the namespace; both use
   * the same fixed credentials.
   */
  private EventPersister open(boolean remote, String namespace) {
    EventPersister p = new EventPersister();
    p.setClassLoader(ConnectionTest.class.getClassLoader());
    opened.add(p);
    if (remote) p.connect("localhost", 1972, namespace, "_SYSTEM", "SYS");
    else p.connect(namespace, "_SYSTEM", "SYS");
    return p;
  }

  /** Imports Person and returns its Event. */
  private static Event people(EventPersister p) {
    // The import must come before getEvent, since EventTest expects getEvent on a class that was
    // never imported to throw.
    p.importSchema(PERSON);
    return p.getEvent(PERSON);
  }

  /** The names of the stored people, by id, as native SQL over p's JDBC connection sees them. */
  private static List<String> names(EventPersister p) throws SQLException {
    // Ordering by ID lists the names in store order, so the transaction tests can compare exact
    // lists.
    PreparedStatement st = p.getJDBCConnection().prepareStatement(
        "SELECT name FROM com_selberix_xep_ConnectionTest.Person ORDER BY ID");
    ResultSet rs = st.executeQuery();
    List<String> names = new ArrayList<String>();
    while (rs.next()) names.add(rs.getString(1));
    // Closing the statement also closes its ResultSet, per JDBC.
    st.close();
    return names;
  }

  private static void assertXep(String message, Executable call) {
    // assertThrows returns the thrown exception, and its message must match exactly, including the
    // trailing space left when the host is empty.
    assertEquals(message, assertThrows(XEPException.class, call).getMessage());
  }

  @Test
  void remoteConnectHandshakesAndCloseClosesIt() throws SQLException {
    final EventPersister p = open(true, "CT_REMOTE_CONNECT");
    // The JDBC connection is open right after a remote connect and unusable after close, where
    // asking for it throws with the closed-connection message.
    assertFalse(p.getJDBCConnection().isClosed());
    p.close();
    assertXep("The underlying connection is closed.", new Executable() {
      public void execute() {
        p.getJDBCConnection();
      }
    });
    // Built directly rather than through open, so closeAll never sees it; each of its connects is
    // expected to fail the argument checks before connecting.
    final EventPersister other = new EventPersister();
    assertXep("Invalid host argument: ", new Executable() {
      public void execute() {
        other.connect("", 1972, "CT_REMOTE_CONNECT", "_SYSTEM", "SYS");
      }
    });
    assertXep("Invalid host argument: null", new Executable() {
      public void execute() {
        other.connect(null, 1972, "CT_REMOTE_CONNECT", "_SYSTEM", "SYS");
      }
    });
    // With a valid host, the empty namespace is what gets rejected and echoed after the colon.
    assertXep("Invalid namespace argument: ", new Executable() {
      public void execute() {
        other.connect("localhost", 1972, "", "_SYSTEM", "SYS");
      }
    });
  }

  @Test
  @SuppressWarnings("deprecation")
  void localConnectHandshakesAndRefusesASecondConnect() throws SQLException {
    final EventPersister p = open(false, "CT_LOCAL_CONNECT");
    assertNotNull(p.getConnection());
    assertFalse(p.getJDBCConnection().isClosed());
    // A second connect on an already connected persister fails, even with the same namespace.
    assertXep("Cannot connect, already connected.", new Executable() {
      public void execute() {
        p.connect("CT_LOCAL_CONNECT", "_SYSTEM", "SYS");
      }
    });
  }

  @ParameterizedTest(name = "remote={0}")
  @ValueSource(booleans = {true, false})
  void registeredRoutineAnswersEveryCallKind(boolean remote) {
    // A final holder that the anonymous Note routine writes and the test reads afterwards.
    final AtomicReference<Object> seen = new AtomicReference<Object>();
    // The 0xFF byte checks that a negative byte value survives the round trip.
    final byte[] blob = {1, 2, 3, (byte) 0xFF};
    final String owner = "CtRoutine";
    final String clazz = "Ct.Routines";
    // Sum adds its first two arguments as ints: 2 + 3 gives 5 and 4 + 7 gives 11 below.
    XepServer.Routine sum = new XepServer.Routine() {
      public Object call(Object[] a) {
        return ((Number) a[0]).intValue() + ((Number) a[1]).intValue();
      }
    };
    XepServer.Routine note = new XepServer.Routine() {
      public Object call(Object[] a) {
        seen.set(a[0]);
        return null;
      }
    };
    XepServer.Routine bytes = new XepServer.Routine() {
      public Object call(Object[] a) {
        return blob;
      }
    };
    // Returns the raw encoded bytes of a two-element list; the client is expected to hand them
    // back as a VList.
    XepServer.Routine list = new XepServer.Routine() {
      public Object call(Object[] a) {
        VList l = new VList(true, "latin1");
        l.append("a");
        l.append(2);
        return l.copyData();
      }
    };
    // Each routine is registered both under the routine owner and under the class name, so the
    // function or procedure calls and the class-method calls reach the same code.
    for (String o : new String[] {owner, clazz}) {
      XepServer.register(o, "Sum", sum);
      XepServer.register(o, "Note", note);
      XepServer.register(o, "Bytes", bytes);
      XepServer.register(o, "List", list);
    }
    EventPersister p = open(remote, remote ? "CT_CALLS_REMOTE" : "CT_CALLS_LOCAL");

    assertEquals(Integer.valueOf(5), p.callFunction("Sum", owner, 2, 3));
    assertEquals(Integer.valueOf(11), p.callClassMethod(clazz, "Sum", 4, 7));
    // Note returns null, so the procedure and the void method are checked only through what Note
    // recorded in seen.
    p.callProcedure("Note", owner, "procedure");
    assertEquals("procedure", seen.get());
    p.callVoidClassMethod(clazz, "Note", "void method");
    assertEquals("void method", seen.get());
    assertArrayEquals(blob, p.callBytesFunction("Bytes", owner));
    assertArrayEquals(blob, p.callBytesClassMethod(clazz, "Bytes"));
    // Both list calls must decode to "a", then 2, then the end of the list.
    for (Object answer : new Object[] {p.callListFunction("List", owner), p.callListClassMethod(clazz, "List")}) {
      VList l = (VList) answer;
      assertEquals("a", l.getString());
      assertEquals(2, l.getObject());
      assertTrue(l.atEnd());
    }
  }

  @Test
  void remoteTransactionsRollBackAndCommit() throws SQLException {
    final EventPersister p = open(true, "CT_REMOTE_TX");
    Event event = people(p);
    // The rolled-back store leaves no rows at all, which names confirms as an empty list.
    p.startTransaction();
    event.store(new Person("dropped", 1));
    p.rollback();
    assertEquals(Arrays.asList(), names(p));
    p.startTransaction();
    event.store(new Person("kept", 2));
    p.commit();
    // A fresh remote persister on the same namespace must see the committed row, proving the
    // commit reached the server.
    assertEquals(Arrays.asList("kept"), names(open(true, "CT_REMOTE_TX")));
  }

  @Test
  void localNestedTransactionsRollBackOneLevel() throws SQLException {
    final EventPersister p = open(false, "CT_LOCAL_TX");
    Event event = people(p);
    // Ids 1 and 2 follow store order, with outer at level 1 and inner at level 2.
    p.startTransaction();
    event.store(new Person("outer", 1));
    p.startTransaction();
    event.store(new Person("inner", 2));
    assertEquals(2, p.getTransactionLevel());
    // Rolling back one level undoes only the inner store, so getObject on this persister still
    // finds the uncommitted outer while id 2 is gone.
    p.rollback(1);
    assertEquals(1, p.getTransactionLevel());
    assertEquals("outer", ((Person) event.getObject(1)).name);
    assertNull(event.getObject(2));
    p.commit();
    assertEquals(0, p.getTransactionLevel());
    // getJDBCConnection is another session, so it sees only committed data.
    assertEquals(Arrays.asList("outer"), names(p));

    // Opened remotely on the same namespace to check that nested rollback and transaction levels
    // are local only.
    final EventPersister remote = open(true, "CT_LOCAL_TX");
    assertThrows(UnsupportedOperationException.class, new Executable() {
      public void execute() {
        remote.rollback(1);
      }
    });
    assertThrows(UnsupportedOperationException.class, new Executable() {
      public void execute() {
        remote.getTransactionLevel();
      }
    });
  }

  @ParameterizedTest(name = "remote={0}")
  @ValueSource(booleans = {true, false})
  void nativeSqlRunsOverStoredObjects(boolean remote) throws SQLException {
    EventPersister p = open(remote, remote ? "CT_SQL_REMOTE" : "CT_SQL_LOCAL");
    Event event = people(p);
    event.store(new Person("Ann", 25));
    event.store(new Person("Bob", 41));
    event.store(new Person("Cid", 33));
    Connection c = p.getJDBCConnection();
    PreparedStatement st = c.prepareStatement(
        "SELECT name, age FROM com_selberix_xep_ConnectionTest.Person WHERE age > ? ORDER BY age");
    // Only rows with age over 30 qualify, so Ann (25) drops out and the order by age gives Cid
    // (33) before Bob (41).
    st.setInt(1, 30);
    ResultSet rs = st.executeQuery();
    List<String> rows = new ArrayList<String>();
    while (rs.next()) rows.add(rs.getString(1) + ":" + rs.getInt(2));
    st.close();
    assertEquals(Arrays.asList("Cid:33", "Bob:41"), rows);
  }

  @Test
  void objectsStoredOneWayReadBackTheOther() {
    EventPersister local = open(false, "CT_BOTH_WAYS");
    EventPersister remote = open(true, "CT_BOTH_WAYS");
    Event localEvent = people(local);
    // No import on the remote side; the class imported by the local persister in the same
    // namespace is enough for getEvent.
    Event remoteEvent = remote.getEvent(PERSON);
    localEvent.store(new Person("stored locally", 7));
    remoteEvent.store(new Person("stored remotely", 8));
    // Ids 1 and 2 follow store order across the two connections, so each side reads back the
    // object stored by the other.
    Person fromLocal = (Person) remoteEvent.getObject(1);
    Person fromRemote = (Person) localEvent.getObject(2);
    assertEquals("stored locally", fromLocal.name);
    assertEquals(7, fromLocal.age);
    assertEquals("stored remotely", fromRemote.name);
    assertEquals(8, fromRemote.age);
  }

  @Test
  void streamsRoundTripRemotelyAndAreUnsupportedLocally() {
    EventPersister remote = open(true, "CT_STREAMS");
    byte[] data = {0, 1, 2, (byte) 0x80, (byte) 0xFF, 'x'};
    // Each set call returns the id that the matching get call needs; the data includes 0x80 and
    // 0xFF to check byte values above 127.
    long binaryId = remote.setBinaryStream("CtBlob", data);
    long charId = remote.setCharacterStream("CtText", "some text, 42");
    assertArrayEquals(data, remote.getBinaryStream("CtBlob", binaryId));
    assertEquals("some text, 42", remote.getCharacterStream("CtText", charId));

    final EventPersister local = open(false, "CT_STREAMS");
    List<Executable> calls = Arrays.<Executable>asList(
        new Executable() {
          public void execute() {
            local.setBinaryStream("CtBlob", new byte[] {1});
          }
        }, new Executable() {
          public void execute() {
            local.getBinaryStream("CtBlob", 1);
          }
        }, new Executable() {
          public void execute() {
            local.setCharacterStream("CtText", "t");
          }
        }, new Executable() {
          public void execute() {
            local.getCharacterStream("CtText", 1);
          }
        });
    // All four stream calls throw UnsupportedOperationException on a local connection.
    for (Executable call : calls) {
      assertThrows(UnsupportedOperationException.class, call);
    }
  }

  @Test
  void localCloseClosesItsNodeReferences() {
    EventPersister p = open(false, "CT_LOCAL_CLOSE");
    people(p).store(new Person("node", 3));
    // The node reference reads the stored record of id 1 while open, and the same reference must
    // throw XEPException once its persister is closed.
    final NodeReferenceJNIInternal node = p.getNode(Person.class);
    assertNotNull(node.getBytes(1L));
    p.close();
    assertThrows(XEPException.class, new Executable() {
      public void execute() {
        node.getBytes(1L);
      }
    });
  }
}
