/*
 * Tests schema import against an XEP server: classes are imported through EventPersister, and the
 * comma-separated result of the %apiXEP GetMetaData function is split and checked field by field.
 * Each test works in its own namespace. Persisters made by remote are collected in open and closed
 * after every test. Some tests compile same-named classes with different fields at run time, then
 * load them through separate URLClassLoaders or pack them into a jar.
 */
package com.selberix.xep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;
import com.selberix.xep.annotations.Indices;
import com.selberix.xep.internal.TypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SchemaTest {

  @Indices({@Index(name = "byQty", fields = {"qty"}),
      @Index(name = "byFlag", fields = {"flag"}, type = IndexType.bitmap)})
  static class Indexed { @Id String code; int qty; boolean flag; }

  enum Color { RED, GREEN }
  // Square implements the interface that the resolver maps to it, as a real implementation does
  interface Shape { }
  static class Square implements Shape { int side; }
  @Embedded static class Addr { String city; }
  static class Flat {
    String name; int count; long big; boolean on; double ratio; Date when; Color color;
    Addr addr; List<String> tags; Map<String, Integer> counts; Shape shape;
  }

  static class Base { @Id String key; }
  static class Sub extends Base { int size; }
  static class NoKey { String name; }

  /**
   * The underscore in the index name makes importSchema refuse this class with "Invalid index
   * name: by_name".
   */
  @Index(name = "by_name", fields = {"name"}) static class BadIndex { String name; }
  static class LongGenId { @Id(generated = true) long id; String name; }

  /**
   * Every persister a test creates, so that closeAll can close it even when the test fails.
   */
  private final List<EventPersister> open = new ArrayList<EventPersister>();

  @AfterEach
  void closeAll() {
    for (EventPersister p : open) p.close();
  }

  private EventPersister remote(String namespace) {
    // Added to open before connect, so a persister whose connect throws is still closed.
    EventPersister p = new EventPersister();
    open.add(p);
    p.connect("localhost", 1972, namespace, "_SYSTEM", "SYS");
    return p;
  }

  private static String[] meta(EventPersister p, Class c) {
    // String.split drops trailing empty strings, so the array can be shorter than the metadata's
    // field count.
    return meta(p, cos(c)).split(",");
  }

  private static String meta(EventPersister p, String cosName) {
    return (String) p.callFunction("GetMetaData", "%apiXEP", cosName);
  }

  private static String error(Executable call) {
    return assertThrows(XEPException.class, call).getMessage();
  }

  private static String cos(Class c) {
    // The server's name for a Java class as TypeMap derives it; the tests compare server answers
    // against this rather than against the raw Java name.
    return TypeMap.normalizeName(c.getName());
  }

  // compiles "package pkg; public class cls { body }" into dir and gives the class file
  private static File compile(Path dir, String pkg, String cls, String body) throws Exception {
    Files.createDirectories(dir);
    Path src = dir.resolve(cls + ".java");
    // Nothing outside the body is added, so body must be valid inside a public class with a
    // no-argument constructor.
    Files.write(src, ("package " + pkg + "; public class " + cls + " { " + body + " }").getBytes("UTF-8"));
    // under the stand-in system class loader (parent: the platform loader) ToolProvider can't see jdk.compiler
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    String[] args = {"-d", dir.toString(), src.toString()};
    // When no in-process compiler is available, the javac binary under java.home runs with the
    // same three arguments; either way the exit code must be 0.
    assertEquals(0, javac != null ? javac.run(null, null, null, args) : new ProcessBuilder(new File(System.getProperty(
        "java.home"), "bin/javac").getPath(), args[0], args[1], args[2]).inheritIO().start().waitFor());
    // javac puts the class under its package folder, for example dir/rf/Shape.class.
    return dir.resolve(pkg + "/" + cls + ".class").toFile();
  }

  @Test
  void idKeyAndIndexesReachTheServer() {
    EventPersister p = remote("SCHEMA1");
    // A single class name imports only that class; Indexed references no other class.
    assertArrayEquals(new String[] {cos(Indexed.class)}, p.importSchema(Indexed.class.getName()));
    String[] m = meta(p, Indexed.class);
    assertEquals("1", m[1]);
    assertEquals("^" + cos(Indexed.class) + "D", m[2]);
    assertEquals("2", m[4]);
    assertEquals("code", m[5]);
  }

  @Test
  void flatImportListsEmbeddedAndResolvedClassesAndPropertyTypes() {
    EventPersister p = remote("SCHEMA2");
    // Shape maps to Square; any other interface gets null.
    p.setInterfaceResolver(new InterfaceResolver() {
      public Class getImplementationClass(Class declaringClass, String fieldName, Class interfaceClass) {
        return interfaceClass == Shape.class ? Square.class : null;
      }
    });
    String[] imported = p.importSchema(new String[] {Flat.class.getName()});
    // containsAll, because the test fixes neither the order of the names nor the absence of
    // others.
    assertTrue(Arrays.asList(imported).containsAll(Arrays.asList(cos(Flat.class), cos(Addr.class), cos(Square.class))),
        Arrays.toString(imported));
    String[] m = meta(p, Flat.class);
    Map<String, String> props = new HashMap<String, String>();
    // From index 6 the metadata alternates property name and type, for example m[6] "%%CLASSNAME",
    // m[7] "%Library.String".
    for (int i = 6; i < m.length; i += 2) props.put(m[i], m[i + 1]);
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("%%CLASSNAME", "%Library.String");
    expected.put("name", "%Library.String");
    expected.put("count", "%Library.Integer");
    expected.put("big", "%Library.BigInt");
    expected.put("on", "%Library.Boolean");
    expected.put("ratio", "%Library.Double");
    expected.put("when", "%Library.TimeStamp");
    expected.put("color", "%Library.String");
    expected.put("addr", cos(Addr.class));
    expected.put("tags", "list of %Library.String");
    expected.put("counts", "array of %Library.Integer");
    expected.put("shape", cos(Square.class));
    assertEquals(expected, props);
  }

  @Test
  void fullModeImportsHierarchyAndNeedsIdKey() {
    EventPersister p = remote("SCHEMA3");
    // Full mode also imports the superclass, and the expected array puts Base before Sub.
    assertArrayEquals(new String[] {cos(Base.class), cos(Sub.class)}, p.importSchemaFull(Sub.class.getName()));
    String[] m = meta(p, Sub.class);
    assertEquals("0", m[1]);
    // Sub declares no @Id; "key" comes from Base.
    assertEquals("key", m[5]);
    // NoKey has no @Id, which full mode refuses. Only the end of the message is checked.
    String e = error(new Executable() { public void execute() { p.importSchemaFull(NoKey.class.getName()); } });
    assertTrue(e.endsWith("User defined id key required in full mode."), e);
  }

  @Test
  void globalNameOfSubclassIsItsRootsLocally() {
    EventPersister p = new EventPersister();
    open.add(p);
    // The three-argument connect names no host, so this persister connects locally rather than
    // through remote.
    p.connect("SCHEMA4", "_SYSTEM", "SYS");
    p.importSchemaFull(Sub.class.getName());
    String global = p.getGlobalName(Sub.class.getName());
    // The metadata gives the global with a leading '^', which getGlobalName leaves out.
    assertEquals(meta(p, Sub.class)[2].substring(1), global);
    // Sub and Base share one global.
    assertEquals(p.getGlobalName(Base.class.getName()), global);
  }

  @Test
  void refactorEventAcceptsAddedFieldsOnly(@TempDir Path tmp) throws Exception {
    // shape_name: the server keeps it as "shapename"
    File a = compile(tmp.resolve("A"), "rf", "Shape", "String shape_name; int sides;");
    // B adds a field to A. C drops sides. D changes the type of sides from int to long.
    File b = compile(tmp.resolve("B"), "rf", "Shape", "String shape_name; int sides; double area;");
    File c = compile(tmp.resolve("C"), "rf", "Shape", "String shape_name;");
    File d = compile(tmp.resolve("D"), "rf", "Shape", "String shape_name; long sides;");
    // The later versions get a modification time 60 seconds after A's; the assertion fails if the
    // file system refuses the change.
    for (File f : new File[] {b, c, d}) assertTrue(f.setLastModified(a.lastModified() + 60000));
    EventPersister first = remote("SCHEMA5");
    first.setClassLoader(loader(tmp.resolve("A")));
    assertArrayEquals(new String[] {"rf.Shape"}, first.importSchema("rf.Shape"));

    // A second persister on the same namespace, so refactorEvent compares against the schema that
    // first stored.
    EventPersister p = remote("SCHEMA5");
    p.setClassLoader(loader(tmp.resolve("C")));
    // C lacks sides.
    assertEquals("Remove column not supported.",
        error(new Executable() { public void execute() { p.refactorEvent("rf.Shape"); } }));
    p.setClassLoader(loader(tmp.resolve("D")));
    assertTrue(error(new Executable() { public void execute() { p.refactorEvent("rf.Shape"); } })
        .startsWith("Types for field sides do not match"));
    // Run last: the two refused refactors must not have changed the stored schema for B to be
    // accepted, and B only adds area, so no exception may be thrown.
    p.setClassLoader(loader(tmp.resolve("B")));
    p.refactorEvent("rf.Shape");
  }

  private static ClassLoader loader(Path dir) throws Exception {
    // The parent is the test's own loader, so shared classes resolve once; rf.Shape is absent
    // there, so each folder's loader defines its own version.
    return new URLClassLoader(new URL[] {dir.toUri().toURL()}, SchemaTest.class.getClassLoader());
  }

  @Test
  void importsClassesOfJar(@TempDir Path tmp) throws Exception {
    File item = compile(tmp.resolve("classes"), "jr", "Item", "String name; int qty;");
    File jar = tmp.resolve("items.jar").toFile();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // The entry name must follow the package path for the class to be found in the jar.
    out.putNextEntry(new JarEntry("jr/Item.class"));
    out.write(Files.readAllBytes(item.toPath()));
    // close writes the jar's directory; the jar is unreadable without it.
    out.close();
    EventPersister p = remote("SCHEMA6");
    // A jar path instead of a class name imports the classes inside the jar.
    assertArrayEquals(new String[] {"jr.Item"}, p.importSchema(jar.getPath()));
    String m = meta(p, "jr.Item");
    // Only the end is checked: the generated %%CLASSNAME property followed by both fields in
    // declaration order.
    assertTrue(m.endsWith(",%%CLASSNAME,%Library.String,name,%Library.String,qty,%Library.Integer"), m);
  }

  @Test
  void importRefusesMissingClassBadIndexNameAndNonLongGeneratedId() {
    EventPersister p = remote("SCHEMA7");
    assertEquals("Class not found: no.such.Klass",
        error(new Executable() { public void execute() { p.importSchema("no.such.Klass"); } }));
    assertEquals("Invalid index name: by_name",
        error(new Executable() { public void execute() { p.importSchema(BadIndex.class.getName()); } }));
    assertEquals("Generated @Id has to be java.lang.Long type.",
        error(new Executable() { public void execute() { p.importSchema(LongGenId.class.getName()); } }));
  }
}
