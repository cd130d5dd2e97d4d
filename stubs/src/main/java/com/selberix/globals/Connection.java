// Stand-in for the Globals API's public connection interface (com.selberix.globals.Connection), which
// a locally connected EventPersister hands out through getConnection(). It declares the connection
// methods that the XEP client uses; GlobalsConnectionJNIInternal implements them over the server stand-in.
package com.selberix.globals;

/**
 * An in-process connection to one namespace. Failures are thrown as unchecked exceptions.
 */
public interface Connection {

  /** Opens the namespace. User and password are accepted but not checked. */
  void connect(String namespace, String user, String password);

  /** Closes the connection; an open transaction is rolled back. */
  void close();

  /** Calls a function label in a routine and returns its value. */
  Object callFunction(String functionName, String routineName, Object... args);

  /** Calls a procedure label in a routine; any value is dropped. */
  void callProcedure(String procedureName, String routineName, Object... args);

  /** Calls a class method and returns its value. */
  Object callClassMethod(String className, String methodName, Object... args);

  /** Calls a class method; any value is dropped. */
  void callVoidClassMethod(String className, String methodName, Object... args);

  /** Calls a function and returns its value as a byte[]. */
  Object callBytesFunction(String functionName, String routineName, Object... args);

  /** Calls a class method and returns its value as a byte[]. */
  Object callBytesClassMethod(String className, String methodName, Object... args);

  /** Calls a function that answers a $list, and returns a list reader over it. */
  Object callListFunction(String functionName, String routineName, Object... args);

  /** Calls a class method that answers a $list, and returns a list reader over it. */
  Object callListClassMethod(String className, String methodName, Object... args);

  /** Returns a new JDBC connection to the same namespace. */
  Object getJDBCConnection();

  /** Starts a transaction, nested inside the current one if there is one. */
  void startTransaction();

  /** Commits the innermost transaction level. */
  void commit();

  /** Rolls back every transaction level. */
  void rollback();

  /** Rolls back the levels above the given one, leaving the transaction at that level. */
  void rollback(int level);

  /** Returns the current transaction nesting level (0 when no transaction is open). */
  int transactionLevel();
}
