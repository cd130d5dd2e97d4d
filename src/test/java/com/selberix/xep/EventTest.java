/*
 * JUnit tests of Event and EventQuery, most of them run once remotely and once locally. They cover
 * storing single objects and arrays, reads by system id or by @Id key, parameterized queries,
 * parallel store and bulk fetch, update and delete, generated ids, full-mode references and
 * subclasses, iterator removal, indexing calls, query misuse, index mode 2, and extent and class
 * deletion. connect gives every test a fresh namespace and keeps the persister in a field so that
 * close can release it after the test. event imports a class before asking for its Event. same
 * compares toString results, so the toString of each nested class decides what counts as equal
 * here.
 */
package com.selberix.xep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EventTest {

  static class Person {
    String name;
    int age;
    Person() {}
    Person(String name, int age) { this.name = name; this.age = age; }
    public String toString() { return "Person(" + name + "," + age + ")"; }
  }

  static class Item {
    @Id String code;
    String label;
    int qty;
    Item() {}
    Item(String code, String label, int qty) { this.code = code; this.label = label; this.qty = qty; }
    public String toString() { return "Item(" + code + "," + label + "," + qty + ")"; }
  }

  /**
   * Its generated Long id is filled in on the object by store.
   */
  static class Gen {
    @Id(generated = true) Long id;
    String name;
    Gen() {}
    Gen(String name) { this.name = name; }
    public String toString() { return "Gen(" + id + "," + name + ")"; }
  }

  /**
   * Shaped like Gen but imported with importSchemaFull, where an array store is expected to get
   * consecutive ids.
   */
  static class FullGen {
    @Id(generated = true) Long id;
    String name;
    FullGen() {}
    FullGen(String name) { this.name = name; }
    public String toString() { return "FullGen(" + id + "," + name + ")"; }
  }

  static class A {
    @Id String code;
    B b;
    public String toString() { return "A(" + code + "," + b + ")"; }
  }

  static class B {
    @Id String code;
    C c;
    public String toString() { return "B(" + code + "," + c + ")"; }
  }

  static class C {
    @Id String code;
    String text;
    public String toString() { return "C(" + code + "," + text + ")"; }
  }

  static class Base {
    @Id String code;
    String name;
    public String toString() { return "Base(" + code + "," + name + ")"; }
  }

  /**
   * Stored through its own Event, it is expected to come back as a Derived when read through the
   * Base Event.
   */
  static class Derived extends Base {
    int extra;
    public String toString() { return "Derived(" + code + "," + name + "," + extra + ")"; }
  }

  /**
   * Declares the ByName index on name and is stored through an Event obtained with mode 2.
   */
  @Index(name = "ByName", fields = {"name"})
  static class Indexed {
    String name;
    Indexed() {}
    Indexed(String name) { this.name = name; }
    public String toString() { return "Indexed(" + name + ")"; }
  }

  /**
   * Stores without trouble, but fetching it fails with "Cannot create an object".
   */
  static class NoDefaultConstructor {
    String name;
    NoDefaultConstructor(String name) { this.name = name; }
  }

  /**
   * Never passed to importSchema, so getEvent on it must throw.
   */
  static class NeverImported {
    String x;
  }

  /**
   * Static, so namespaces stay unique across test instances: the third connect in a run uses
   * EVENTTEST3.
   */
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private static final String SCHEMA = "com_selberix_xep_EventTest.";
  /**
   * Assigned before connect runs, so even a failed connect leaves it here for close.
   */
  private EventPersister persister;

  /** Connects remotely or locally to a namespace of its own. */
  private EventPersister connect(boolean remote) {
    String namespace = "EVENTTEST" + COUNTER.incrementAndGet();
    persister = new EventPersister();
    persister.setClassLoader(EventTest.class.getClassLoader());
    if (remote) persister.connect("localhost", 1972, namespace, "_SYSTEM", "SYS");
    else persister.connect(namespace, "_SYSTEM", "SYS");
    return persister;
  }

  private Event event(Class clazz) {
    persister.importSchema(clazz.getName());
    return persister.getEvent(clazz.getName());
  }

  @AfterEach
  void close() {
    if (persister != null) persister.close();
  }

  private static void same(Object expected, Object actual) {
    // String.valueOf lets null and lists compare too; a list prints its elements, e.g.
    // "[Person(ann,30), Person(cy,45)]".
    assertEquals(String.valueOf(expected), String.valueOf(actual));
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void storeOneAndManyReadBackByIdAndQuery(boolean remote) {
    connect(remote);
    Event people = event(Person.class);
    Person ann = new Person("ann", 30), bob = new Person("bob", 17), cy = new Person("cy", 45);
    // The single store takes id 1 and the array continues with 2 and 3, so getObject(4) finds
    // nothing.
    people.store(ann);
    people.store(new Person[] {bob, cy});
    same(ann, people.getObject(1));
    same(bob, people.getObject(2));
    same(cy, people.getObject(3));
    assertNull(people.getObject(4));
    EventQuery<Person> query = people.createQuery("SELECT * FROM " + SCHEMA + "Person WHERE age > ?");
    // With age > 20, ann (30) and cy (45) match and bob (17) does not; getNext(null) returns null
    // after the last row.
    query.setParameter(1, 20);
    query.execute();
    List<Person> found = new ArrayList<Person>();
    Person p;
    while ((p = query.getNext(null)) != null) found.add(p);
    same(Arrays.asList(ann, cy), found);
    query.close();

    Event items = event(Item.class);
    Item a = new Item("A", "apple", 3), b = new Item("B", "bean", 9), c = new Item("C", "corn", 1);
    items.store(b);
    items.store(new Item[] {a, c});
    same(a, items.readObject("A"));
    same(b, items.readObject("B"));
    same(c, items.readObject("C"));
    assertNull(items.readObject("D"));
    EventQuery<Item> itemQuery = items.createQuery("SELECT * FROM " + SCHEMA + "Item WHERE qty > ?");
    itemQuery.setParameter(1, 2);
    itemQuery.execute();
    // qty > 2 matches A (3) and B (9) but not C (1), and the results are expected in key order A,
    // B even though B was stored first.
    same(Arrays.asList(a, b), itemQuery.getAll());
    itemQuery.close();
  }

  @Test
  void remoteParallelStoreAndBulkFetchKeepIdOrder() {
    connect(true);
    Event people = event(Person.class);
    Person[] all = new Person[10];
    for (int i = 0; i < all.length; i++) all[i] = new Person("p" + i, i);
    // The parallel store and the bulk fetches with 3 and with 1 must all give the ten people back
    // in array order.
    people.store(all, 3);
    EventQuery<Person> query = people.createQuery("SELECT * FROM " + SCHEMA + "Person");
    same(Arrays.asList(all), Arrays.asList(query.executeAndFetchAll(3)));
    same(Arrays.asList(all), Arrays.asList(query.executeAndFetchAll(1)));
    query.close();

    final Event items = event(Item.class);
    Item[] keyed = new Item[7];
    for (int i = 0; i < keyed.length; i++) keyed[i] = new Item("K" + i, "l" + i, i);
    items.store(keyed, 3);
    EventQuery<Item> itemQuery = items.createQuery("SELECT * FROM " + SCHEMA + "Item");
    same(Arrays.asList(keyed), Arrays.asList(itemQuery.executeAndFetchAll(3)));
    itemQuery.close();
    // a record that fails to serialize fails the whole store
    final Item[] broken = {new Item("X1", "x", 1), new Item(null, "y", 2), new Item("X3", "z", 3)};
    XEPException e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        items.store(broken, 3);
      }
    });
    assertTrue(e.getMessage().contains("Id key code"), e.getMessage());

    // "from" inside a column alias; parameters set out of order, then one set again
    EventQuery<Person> aliased = people.createQuery(
        "SELECT name AS fromName FROM " + SCHEMA + "Person WHERE age > ? AND age < ?");
    aliased.setParameter(2, 5);
    aliased.setParameter(1, 0);
    aliased.setParameter(1, 2);
    same(Arrays.asList(all).subList(3, 5), Arrays.asList(aliased.executeAndFetchAll(3)));
    aliased.close();

    // a record that fails to read back fails the whole fetch
    final Event noDefault = event(NoDefaultConstructor.class);
    // Stored as an array, which succeeds; only the bulk fetch after it must fail.
    noDefault.store(new NoDefaultConstructor[] {new NoDefaultConstructor("a"), new NoDefaultConstructor("b")});
    e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        noDefault.createQuery("SELECT * FROM " + SCHEMA + "NoDefaultConstructor").executeAndFetchAll(3);
      }
    });
    assertTrue(e.getMessage().contains("Cannot create an object"), e.getMessage());
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void updateAndDeleteByIdAndThroughQuery(boolean remote) {
    connect(remote);
    Event people = event(Person.class);
    people.store(new Person[] {new Person("ann", 30), new Person("bob", 17)});
    Person older = new Person("ann", 31);
    // updateObject replaces id 1 in place, and deleteObject leaves id 2 reading as null.
    people.updateObject(1, older);
    same(older, people.getObject(1));
    people.deleteObject(2);
    assertNull(people.getObject(2));

    Event items = event(Item.class);
    Item a = new Item("A", "apple", 3), c = new Item("C", "corn", 1);
    items.store(new Item[] {a, new Item("B", "bean", 9), c});
    EventQuery<Item> query = items.createQuery("SELECT * FROM " + SCHEMA + "Item");
    query.execute();
    same(a, query.getNext(null));
    // a itself is changed to apricot before updateCurrent, so the later same(a, …) checks the
    // updated label.
    a.label = "apricot";
    query.updateCurrent(a);
    assertEquals("B", query.getNext(null).code);
    // getNext moved the cursor to B, so deleteCurrent removes B, leaving A and C for the second
    // query.
    query.deleteCurrent();
    query.close();
    same(a, items.readObject("A"));
    assertNull(items.readObject("B"));
    EventQuery<Item> again = items.createQuery("SELECT * FROM " + SCHEMA + "Item");
    again.execute();
    same(Arrays.asList(a, c), again.getAll());
    again.close();
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void generatedIdIsSetOnStoreAndReadsBack(boolean remote) {
    connect(remote);
    Event event = event(Gen.class);
    Gen first = new Gen("one"), second = new Gen("two");
    event.store(first);
    event.store(second);
    // Each single store fills in a distinct non-null id that getObject accepts.
    assertNotNull(first.id);
    assertNotNull(second.id);
    assertNotEquals(first.id, second.id);
    same(first, event.getObject(first.id));
    same(second, event.getObject(second.id));
    // A full-mode class stores an array as one batch, and gets consecutive ids back.
    persister.importSchemaFull(FullGen.class.getName());
    Event full = persister.getEvent(FullGen.class.getName());
    FullGen[] batch = {new FullGen("a"), new FullGen("b"), new FullGen("c")};
    full.store(batch);
    // Consecutive ids mean that if batch[0].id is 10, then batch[2].id must be 12.
    assertEquals(batch[0].id + 2, batch[2].id.longValue());
    same(batch[1], full.getObject(batch[1].id));
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void fullModeReferencesFollowFetchLevelAndSubclassesReadBack(boolean remote) {
    connect(remote);
    // B, C and Base are never imported by name, yet getEvent on B and on Base is expected to work
    // after this full import of A and Derived.
    persister.importSchemaFull(new String[] {A.class.getName(), Derived.class.getName()});
    Event as = persister.getEvent(A.class.getName());
    A a = new A();
    a.code = "a1";
    a.b = new B();
    a.b.code = "b1";
    a.b.c = new C();
    a.b.c.code = "c1";
    a.b.c.text = "deep";
    as.store(a);
    A shallow = (A) as.readObject("a1");
    assertEquals("a1", shallow.code);
    assertEquals("b1", shallow.b.code);
    // A plain readObject fills a.b but stops there, leaving b.c null.
    assertNull(shallow.b.c);
    same(a.b, persister.getEvent(B.class.getName()).readObject("b1"));
    EventQuery<A> query = as.createQuery("SELECT * FROM " + SCHEMA + "A");
    // A fetch level of 2 is expected to bring back the whole chain down to C's text "deep".
    query.setFetchLevel(2);
    assertEquals(2, query.getFetchLevel());
    query.execute();
    same(Arrays.asList(a), query.getAll());
    query.close();
    // After the level-2 query, readObject of a1 is expected to match a in full, unlike the shallow
    // read above.
    same(a, as.readObject("a1"));

    Derived d = new Derived();
    d.code = "d1";
    d.name = "sub";
    d.extra = 7;
    persister.getEvent(Derived.class.getName()).store(d);
    Object read = persister.getEvent(Base.class.getName()).readObject("d1");
    assertTrue(read instanceof Derived, String.valueOf(read));
    same(d, read);
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void iteratorWalksResultsAndRemoveDeletes(boolean remote) {
    connect(remote);
    Event people = event(Person.class);
    Person ann = new Person("ann", 30), bob = new Person("bob", 17), cy = new Person("cy", 45), dee = new Person("dee", 5);
    people.store(new Person[] {ann, bob, cy, dee});
    EventQuery<Person> query = people.createQuery("SELECT * FROM " + SCHEMA + "Person");
    query.execute();
    EventQueryIterator<Person> it = query.getIterator();
    List<Person> walked = new ArrayList<Person>();
    while (it.hasNext()) {
      Person p = it.next();
      walked.add(p);
      // remove deletes bob during the walk, yet the walk itself still lists all four; only the
      // next query misses bob.
      if (p.name.equals("bob")) it.remove();
    }
    same(Arrays.asList(ann, bob, cy, dee), walked);
    query.close();
    EventQuery<Person> again = people.createQuery("SELECT * FROM " + SCHEMA + "Person");
    again.execute();
    same(Arrays.asList(ann, cy, dee), again.getAll());
    again.close();
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void indexingCallsAndCloseWorkAndUnimportedClassHasNoEvent(boolean remote) {
    connect(remote);
    Event people = event(Person.class);
    // The indexing calls run in start, stop, wait order and are expected not to throw; close on
    // the Event follows them.
    people.startIndexing();
    people.stopIndexing();
    people.waitForIndexing();
    people.close();
    assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        persister.getEvent(NeverImported.class.getName());
      }
    });
  }

  @Test
  void queryMisuseFails() {
    connect(true);
    final Event people = event(Person.class);
    people.store(new Person("ann", 30));
    XEPException e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        // A DELETE statement is refused at createQuery with a message starting "Not a query".
        people.createQuery("DELETE FROM " + SCHEMA + "Person");
      }
    });
    assertTrue(e.getMessage().startsWith("Not a query"), e.getMessage());
    final EventQuery<Person> query = people.createQuery("SELECT * FROM " + SCHEMA + "Person");
    e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        // getNext before execute fails, and updateCurrent right after execute fails because no row
        // has been fetched yet.
        query.getNext(null);
      }
    });
    assertEquals("execute has not been called.", e.getMessage());
    query.execute();
    e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        query.updateCurrent(new Person("x", 1));
      }
    });
    assertEquals("No current object.", e.getMessage());
    query.close();
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void indexModeTwoStoresThroughTheServerClass(boolean remote) {
    connect(remote);
    persister.importSchema(Indexed.class.getName());
    // The mode-2 Event stores one object and then an array, taking ids 1 to 3 in store order.
    Event indexed = persister.getEvent(Indexed.class.getName(), 2);
    indexed.store(new Indexed("one"));
    indexed.store(new Indexed[] {new Indexed("two"), new Indexed("three")});
    same(new Indexed("one"), indexed.getObject(1));
    same(new Indexed("three"), indexed.getObject(3));
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void deleteExtentEmptiesTheClassAndDeleteClassDropsIt(boolean remote) {
    connect(remote);
    Event people = event(Person.class);
    people.store(new Person("ann", 30));
    // deleteExtent removes the stored rows so id 1 reads as null; after deleteClass, refactorEvent
    // fails with a message starting "Matching class".
    persister.deleteExtent(Person.class.getName());
    assertNull(people.getObject(1));
    persister.deleteClass(Person.class.getName());
    XEPException e = assertThrows(XEPException.class, new org.junit.jupiter.api.function.Executable() {
      public void execute() {
        persister.refactorEvent(Person.class.getName());
      }
    });
    assertTrue(e.getMessage().startsWith("Matching class"), e.getMessage());
  }
}
