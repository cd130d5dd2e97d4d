// Stand-in for Java 8's system class loader, which was a URLClassLoader. EventPersister.addToClassPath casts
// the system class loader to URLClassLoader to add an imported jar, so on Java 9+ the JVM is started with
// -Djava.system.class.loader=com.selberix.loader.SystemClassLoader --add-opens java.base/java.net=ALL-UNNAMED.
package com.selberix.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A URLClassLoader over the entries of java.class.path. Its parent is the platform (Java 8: extension)
 * loader, the parent of the JVM's own application loader, so the application's classes are loaded here.
 */
public class SystemClassLoader extends URLClassLoader {

  /** Called by the JVM with its built-in application class loader. */
  public SystemClassLoader(ClassLoader parent) {
    // Unlike Java's contract, the JVM's application loader is not made the parent; its parent is,
    // so class-path classes load here.
    super(classPath(), parent == null ? null : parent.getParent());
  }

  // The class path entries as URLs; an empty entry means the current directory.
  private static URL[] classPath() {
    String cp = System.getProperty("java.class.path", "");
    List<URL> urls = new ArrayList<URL>();
    if (cp.length() == 0) return new URL[0];
    for (String entry : cp.split(File.pathSeparator, -1)) {
      try {
        urls.add(new File(entry.length() == 0 ? "." : entry).toURI().toURL());
      } catch (MalformedURLException ex) {
        throw new IllegalStateException("Bad class path entry: " + entry, ex);
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }
}
