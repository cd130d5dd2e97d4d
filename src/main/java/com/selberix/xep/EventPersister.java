package com.selberix.xep;

import com.selberix.globals.internal.isc.ConnectionContextInternal;
import com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.jdbc.CacheConnection;
import com.selberix.util.MachineInfo;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.Generator;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This class is the main entry point to XEP.  Every XEP based application uses this class to
 * connect to, and perform persistence operations with Caché.
 *
 * <p>
 * <b>Example:</b>
 * <pre>
 *     EventPersister persister = new EventPersister();
 *     String[] result = persister.importSchema("MyClass");
 *     Event event = persister.getEvent("MyClass");
 *     event.store(myObject);
 * </pre>
 *
 */
public final class EventPersister {

    //One large buffer, allocated once and re-used for every call,
    //to reduce the amount of heap memory that must be allocated.
    public byte [] buffer = null;
    /**
     * Sets up the shared send buffer and the 14-byte header; callers must invoke this before any
     * writeHeader or write4ByteInt call. The buffer survives reconnects, but the header array is
     * replaced on every call.
     */
    synchronized void initBuffer() {
        if (buffer == null) {
            // Allocated once, at 50,000,000 bytes, and reused for every request. Byte 12 is preset
            // to the same 'X' marker that both writeHeader overloads write at position 12.
            buffer = new byte[50000000];
            buffer[12] = 'X';
        }
        header = new byte[14];
        header[12] = 'X';
    }
    public byte [] header = null;

    private String protocolVersion = "0";
    private String serverLocale;
    private boolean closed;
    private boolean isUnicode;
    private boolean local = true;
    private ClassLoader classLoader = null;
    private Generator generator = null;
    private Map<Class, ClassInfo> classInfo;
    private Queue<VList> vListQueue;
    private Map<Class, NodeReferenceJNIInternal> nodeMap;
    private InterfaceResolver interfaceResolver = null;
    GlobalsConnectionJNIInternal globalsConnection;
    CacheConnection jdbcConnection = null;

    public EventPersister() {
        closed = true;
        vListQueue = new ConcurrentLinkedQueue<VList>();
        classInfo = new ConcurrentHashMap<Class, ClassInfo>();
        nodeMap = new ConcurrentHashMap<Class, NodeReferenceJNIInternal>();
    }

    /**
     * Connects to a remote Caché server
     *
     * Example:
     * <pre>
     *     EventPersister persister = new EventPersister();
     *     persister.connect("203.0.113.10", 1972, "XEPTEST1", "_SYSTEM", "password");
     * </pre>
     *
     * @param host Remote host name or IP address
     * @param port Remote server port
     * @param namespace Remote server namespace
     * @param username Valid user name in the Cache server
     * @param password Password for username
     */
    public final void connect(String host, int port, String namespace, String username, String password) {
        // The remote connect allocates the buffers before validating its arguments; the local
        // connect never calls initBuffer.
        initBuffer();
        validateStringParameter(host, "host");
        // "SPCHOST" is rejected in any letter case, because only the three-argument overload
        // handles local connections.
        if (host.equalsIgnoreCase("SPCHOST")) throw new XEPException("This flavor of connect is for TCP/IP connections only. Use the alternate overloading for local connections.");
        validateStringParameter(namespace, "namespace");
        try {
            // If a usable JDBC connection is already open, this call does nothing: it neither
            // reconnects nor switches namespace.
            if (jdbcConnection == null || jdbcConnection.isClosed()) {
                Class.forName("com.selberix.jdbc.CacheDriver");
                String url = "jdbc:Cache://" + host + ":" + port + "/" + namespace;
                jdbcConnection = (CacheConnection) DriverManager.getConnection(url, username, password);
                closed = false;
                isUnicode = jdbcConnection.isServerUnicode();
                serverLocale = jdbcConnection.getServerLocale();
                // local must be false before handshake, because handshake and callFunction choose
                // the JDBC path and the server host address from this flag.
                local = false;
                handshake();
            }
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * Connects to local Caché server
     *
     * Example:
     * <pre>
     *     EventPersister persister = new EventPersister();
     *     persister.connect("XEPTEST1", "_SYSTEM", "password");
     * </pre>
     *
     * @param namespace Local server namespace
     * @param username Valid user name in the Cache server
     * @param password Password for username
     */    
    @Deprecated
    public final synchronized void connect(String namespace, String username, String password) {
        validateStringParameter(namespace, "namespace");
        // Unlike the remote connect, reconnecting while open is an error here rather than a silent
        // no-op.
        if (!closed) {
            throw new XEPException("Cannot connect, already connected.");
        }
        if (globalsConnection == null) {
            globalsConnection = ConnectionContextInternal.getConnection();
        }
        globalsConnection.connect(namespace, username, password);
        // Set before handshake so that its callFunction goes through the globals connection.
        local = true;
        handshake();
        // Marked open only after a successful handshake; if handshake throws, the persister stays
        // closed.
        closed = false;
        jdbcConnection = (CacheConnection) globalsConnection.getJDBCConnection();
    }

    /**
     * Closes the underlying connection.
     */
    public final void close() {
        if (closed) {
            return;
        }
        // The JDBC connection is closed first. If that throws, the node references and the globals
        // connection are left open and closed stays false, so a later close retries.
        if (jdbcConnection != null) {
            try {
                jdbcConnection.close();
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        // Node references are only created through the globals connection, so they exist only for
        // local connections.
        if (local) {
            for (NodeReferenceJNIInternal node : nodeMap.values()) {
                node.close();
            }
            nodeMap.clear();
            if (globalsConnection != null) {
                globalsConnection.close();
            }
        }
        closed = true;
    }

    /**
     * Invokes a Cache procedure
     * Ex:
     * <pre>
     *    persister.callProcedure("ResetProductionId", "%apiMgr", "MyProduction", "HostName");
     * </pre>
     *
     * @param procedureName Name of the procedure
     * @param routineName Name of the routine containing the target procedure
     * @param args Procedure invocation arguments (Primitive types, Strings, or Lists)
     */
    public final void callProcedure(String procedureName, String routineName, Object... args) {
        checkIfClosed();
        if (local) {
            globalsConnection.callProcedure(procedureName, routineName, args);
        } else {
            Util.remoteProcedure(jdbcConnection, this, procedureName, routineName, args);
    	}
    }

    /**
     * Invokes a Cache function
     * Ex:
     * <pre>
     *    int id = (int) persister.callFunction("GetProductionId", "%apiMgr", "MyProduction", "HostName");
     * </pre>
     *
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the target function
     * @param args Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value
     */
    public final Object callFunction(String functionName, String routineName, Object... args) {
        if (local) {
            return globalsConnection.callFunction(functionName, routineName, args);
        } else {
            return Util.remoteFunction(jdbcConnection, this, functionName, routineName, args);
        }
    }

    /**
     * Invokes a Cache class method
     * Ex:
     * <pre>
     *    int count = (int) persister.callClassMethod("MyNameSpace.MyClass", "Sum", 7, 12);
     * </pre>
     *
     * @param className Name of the class containing the target function
     * @param methodName Name of the class method
     * @param params Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value
     */
    public Object callClassMethod(String className, String methodName, Object...params) {
        if (local) {
            return globalsConnection.callClassMethod(className, methodName, params);
        } else {
            return Util.remoteClassMethod(jdbcConnection, this, className, methodName, params);
    	}
    }

    /**
     * Invokes a void Cache class method
     * Ex:
     * <pre>
     *    persister.callVoidClassMethod("MyNameSpace.MyClass", "Iterate", 7, 12);
     * </pre>
     *
     * @param className Name of the class containing the target function
     * @param methodName Name of the class method
     * @param params Function invocation arguments (Primitive types, Strings, or Lists)
     */
    public void callVoidClassMethod(String className, String methodName, Object...params) {
        if (local) {
            globalsConnection.callVoidClassMethod(className, methodName, params);
        } else {
            Util.remoteVoidClassMethod(jdbcConnection, this, className, methodName, params);
    	}
    }

    /**
     * Invokes a Cache class method and receives the results as a byte array.
     *
     * @param className Name of the class containing the target function
     * @param methodName Name of the class method
     * @param params Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value
     */
    public byte [] callBytesClassMethod(String className, String methodName, Object...params) {
        if (local) {
            return (byte[]) globalsConnection.callBytesClassMethod(className, methodName, params);
        } else {
            return Util.remoteBytesClassMethod(jdbcConnection, this, className, methodName, params);
    	}
    }

    /**
     * Invokes a Cache function and receives return as a byte array.
     * Ex:
     * <pre>
     *    byte[] list = persister.callBytesFunction("GetProductionStatus", "MyRoutine");
     * </pre>
     *
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the target function
     * @param args Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value as a byte array
     */
    public byte [] callBytesFunction(String functionName, String routineName, Object...args) {
        if (local) {
            return (byte[]) globalsConnection.callBytesFunction(functionName, routineName, args);
        } else {
            return Util.remoteBytesFunction(jdbcConnection, this, functionName, routineName, args);
        }
    }

    /**
     * Invokes a Cache method which returns a $list or list of strings delimited by commas.
     * Ex: (a,c,x,5,r,x)
     *
     * @param className Name of the class containing the target function
     * @param methodName Name of the class method
     * @param params Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value
     */
    public Object callListClassMethod(String className, String methodName, Object... params) {
        if (local) {
            return globalsConnection.callListClassMethod(className, methodName, params);
        } else {
            return Util.remoteListClassMethod(jdbcConnection, this, className, methodName, params);
    	}
    }

    /**
     * Invokes a Cache function which returns a $list or list of strings delimited by commas.
     * Ex: (a,c,x,5,r,x)
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the target function
     * @param args Function invocation arguments (Primitive types, Strings, or Lists)
     * @return Return value
     */
    public Object callListFunction(String functionName, String routineName, Object... args) {
        if (local) {
            return globalsConnection.callListFunction(functionName, routineName, args);
        } else {
            return Util.remoteListFunction(jdbcConnection, this, functionName, routineName, args);
        }
    }

    /**
     * Get an Event handler for a Java class persisted in Cache
     * <p>
     * <b>Example:</b>
     * <pre>
     *     MyObject object;
     *     Event event = persister.getEvent("MyNamespace.MyPersistentClass");
     *     event.store(object); // Store single object
     * </pre>
     * @param className The fully qualified class. Example: "MyPackage.MyClass".
     * @return An Event handler
     */
    public final synchronized Event getEvent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        if (local) {
            // indexMode 0 is passed as the default index mode.
            return new LocalEvent(this, className, 0);
        } else {
            return new RemoteEvent(this, className, 0);
        }
    }

    /**
     * Get an Event handler for a Java class specifying the index mode
     * <p>
     * <b>Example:</b>
     * <pre>
     *     MyObject object;
     *     Event event = persister.getEvent("MyNamespace.MyPersistentClass", indexMode);
     *     event.store(object); // Store single object
     * </pre>
     * @param className The fully qualified class. Example: "MyPackage.MyClass".
     * @param indexMode Index mode flag
     * @return An Event handler
     */
    public final synchronized Event getEvent(String className, int indexMode) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        if (local) {
            return new LocalEvent(this, className, indexMode);
        } else {
            return new RemoteEvent(this, className, indexMode);
        }
    }

    /**
     * Return the JDBC connection in use to execute SQL natively.
     * @return jdbc connection
     */
    public final Connection getJDBCConnection() {
        if (closed) {
            throw new XEPException("The underlying connection is closed.");
        }
        try {
            if (local) {
                // A local persister reopens its JDBC connection from the globals connection on
                // demand; a remote one returns the connection as is, even if it has been closed.
                if (jdbcConnection == null || jdbcConnection.isClosed()) {
                    jdbcConnection = (CacheConnection) globalsConnection.getJDBCConnection();
                }
            }
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
        return jdbcConnection;
    }

    /**
     * Return the underlying Globals API connection in use (null if using remote connection)
     *
     * @return Globals Connection if connected locally
     */
    public final com.selberix.globals.Connection getConnection() {
        return globalsConnection;
    }

    /**
     * Reverse engineer the Java class into a Caché persistent class.
     *
     * @param classOrJarFileName Path to class (ex: myarea.MyClass) if class is on class path or path to jar file
     * @return List of classes that were imported
     */
    public final String[] importSchema(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        // A name ending in ".jar" imports every class in that jar; any other name is loaded as a
        // single class.
        return importSchema(getClassesFromJar(classOrJarFileName), true);
    }

    /**
     * Reverse engineer the Java class into a Caché persistent class and include all annotated fields
     * from base classes
     *
     * @param classOrJarFileName Path to class (ex: myarea.MyClass) if class is on class path or path to jar file
     * @return List of classes that were imported
     */
    public final String[] importSchemaFull(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        return importSchema(getClassesFromJar(classOrJarFileName), false);
    }

    public final String[] importSchemaFull(String[] classNames) {
        return importSchema(loadClasses(classNames), false);
    }

    /**
     * Reverse engineer the Java class into a Caché persistent class.
     * Interfaces within the list are skipped.
     * @param classNames List of class names to reverse engineer to Caché
     * @return List of classes that were imported
     */
    public final String[] importSchema(String[] classNames) {
        return importSchema(loadClasses(classNames), true);
    }

    /**
     * Set the main classLoader to be used by XEP.
     * Aids in allowing for 3rd party classes; for example a servlet containers' class path.
     * @param loader class loader used to load Java classes by name
     */
    public final synchronized void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    /**
     * set the InterfaceResolver for use in resolving persisted interfaces
     *
     * @param resolver user defined InterfaceResolver
     */
    public final synchronized void setInterfaceResolver(InterfaceResolver resolver) {
       interfaceResolver  = resolver;
    }

    /**
     * return the user defined InterfaceResolver
     * @return interfaceResolver
     */
    public InterfaceResolver getInterfaceResolver() {
        return interfaceResolver;
    }

    /**
     * Verifies that Caché persistent class is still valid in compare with Java class.
     * @param className Java class name
     */
    public final void refactorEvent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        if (generator == null) {
            generator = new Generator(this);
        }
        Class clazz = loadClass(className);
        validateSchema(clazz);
    }

    /**
     * Deletes the extent of the Caché class for the class specified
     * @param className Java class name
     */
    public void deleteExtent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Util.callApiXEP(this,"DeleteExtent", className);
    }

    /**
     * Deletes the Caché class for the class specified
     * @param className Java class name
     */
    public void deleteClass(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Util.callApiXEP(this,"DeleteClass", className);
     }

    /**
     * Starts a transaction
     */
    public final void startTransaction() {
        checkIfClosed();
        if (local) {
            globalsConnection.startTransaction();
        } else {
            try {
                jdbcConnection.setAutoCommit(false);
            } catch (SQLException ex) {
               throw new XEPException(ex);
            }
        }
    }

    /**
     * Commits the current transaction.
     */
    public final void commit() {
        checkIfClosed();
        if (local) {
            globalsConnection.commit();
        } else {
            try {
                jdbcConnection.commit();
            } catch (SQLException ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Rolls back the current transaction.
     */
    public final void rollback() {
        checkIfClosed();
        if (local) {
            globalsConnection.rollback();
        } else {
            try {
                jdbcConnection.rollback();
            } catch (SQLException ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Rolls back a nested transaction to the specified level
     * @param to The level number of the nested transaction to roll back to
     */
    public final void rollback(int to) {
        checkIfClosed();
        if (local) {
            globalsConnection.rollback(to);
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Get the current transaction level.
     * @return The current transaction level
     */
    public final int getTransactionLevel() {
        checkIfClosed();
        if (local) {
            return globalsConnection.transactionLevel();
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Return the Caché Global name of the class
     * @param className  Java class name
     * @return A string containing the global name
     */
    public String getGlobalName(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Class clazz = loadClass(className);
        // Each call re-validates the schema, which costs a GetMetaData round trip to the server.
        validateSchema(clazz);
        ClassInfo info = getClassInfo(clazz);
        if (info != null && info.globalName != null) {
            return info.globalName;
        }
        throw new XEPException("Corresponding global name not found, make sure to call importSchema first.");
    }

    public long setBinaryStream(String globalName, byte[] data) {
        if (local) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return Util.remoteSetBinaryStream(jdbcConnection, this, globalName, data);
    	}
    }

    public byte[] getBinaryStream(String globalName, long id) {
        if (local) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return Util.remoteGetBinaryStream(jdbcConnection, this, globalName, id);
    	}
    }

    public long setCharacterStream(String globalName, String data) {
        if (local) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return Util.remoteSetCharacterStream(jdbcConnection, this, globalName, data);
    	}    }

    public String getCharacterStream(String globalName, long id) {
        if (local) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return Util.remoteGetCharacterStream(jdbcConnection, this, globalName, id);
    	}
    }

    final long insertObject(String className, byte [] data) {
        long ret = 0;
        // The server may return the new id as an Integer, String or Long. Any other type leaves
        // ret at 0, and -1 signals failure.
        Object result = callFunction("InsertObjectNoId", "%apiXEP", className, data);
        if (result instanceof Integer) {
            ret = ((Integer)result).intValue();
        } else if (result instanceof String) {
            ret = Long.parseLong((String) result);
        } else if (result instanceof Long) {
            ret = ((Long)result).longValue();
        }
        if (ret == -1) {
            throw new XEPException("Error inserting data.");
        }
        return ret;
    }

    final void insertObject(String className, byte[] idList, byte[] data) {
        String error = (String) callFunction("InsertObject", "%apiXEP", className, idList, data);
        // An empty string from InsertObject means success; any other text becomes the exception
        // message.
        if (!error.equals("")) {
            throw new XEPException(error);
        }
    }

    /**
     * Returns null for a class not yet in classInfo. Ids inherited from the nearest superclass
     * that has any are cached into this descriptor, so the walk up the hierarchy runs once per
     * class.
     */
    FieldInfo[] getIdKeys(Class clazz) {
        ClassInfo classDescriptor = classInfo.get(clazz);
        if (classDescriptor == null) return null;
        synchronized (classDescriptor) {
            FieldInfo[] idKeys = classDescriptor.idKeys;
            if (idKeys == null) {
                Class superClass = clazz.getSuperclass();
                if (superClass == Object.class) return null;
                idKeys = getIdKeys(superClass);
                if (idKeys != null) {
                    // A null result is not cached, so a later call retries the walk up the
                    // hierarchy.
                    classDescriptor.idKeys = idKeys;
                }
            }
            return idKeys;
        }
    }

    String getCOSClassName(Class clazz) {
        return classInfo.get(clazz).cosClassName;
    }

    /**
     * Uses the loader set by setClassLoader, or Class.forName when none is set.
     */
    final Class loadClass(String className) {
        try {
            if (classLoader == null) {
                return Class.forName(className);
            }
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            throw new XEPException("Class not found: " + ex.getMessage());
        }
    }

    /**
     * Builds or refreshes the ClassInfo for clazz and recursively for its superclasses and
     * referenced object types. The server class must already exist, because getMetaData throws
     * otherwise.
     */
    final synchronized void validateSchema(Class clazz) {
        ClassInfo classDescriptor = classInfo.get(clazz);
        // The descriptor is registered before recursing, so a field type that refers back to this
        // class finds it through containsKey and the recursion stops.
        if (classDescriptor == null) {
            classDescriptor = new ClassInfo(clazz, this);
            classInfo.put(clazz, classDescriptor);
        }
        String javaTimestamp = Generator.getClassLastCompiled(clazz);
        String className = TypeMap.normalizeName(clazz.getName());
        classDescriptor.cosClassName = className;
        Map<String, String> cosInfo = new LinkedHashMap<String, String>();
        String cosTimestamp = getMetaData(classDescriptor, className, cosInfo);
        FieldInfo[] javaInfoArray = FieldInfo.getFieldInfo(this, clazz, classDescriptor.flat);
        // Field order and types are only reconciled against the server when the Java and server
        // compile stamps differ.
        if (cosTimestamp != null && !javaTimestamp.equals(cosTimestamp)) {
            //Compile time dates differ. Check refactoring rules to see if it is valid.
            javaInfoArray = refactorCheck(cosInfo, javaInfoArray);
        }
        Class superClass = clazz.getSuperclass();
        // Superclasses get their own descriptors only in non-flat mode; in flat mode their fields
        // are already folded into this class.
        if (!classDescriptor.flat) {
            while (superClass != null && superClass != Object.class && !classInfo.containsKey(superClass)) {
                validateSchema(superClass);
                superClass = superClass.getSuperclass();
            }
        }
        for (FieldInfo fInfo : javaInfoArray) {
            // Descends into object-typed fields, list or set element types (types[0]), and map key
            // and value types (types[0] and types[1]).
            if (fInfo.isTypeObject() && !classInfo.containsKey(fInfo.clazz)) {
                validateSchema(fInfo.clazz);
            } else if (fInfo.isListOrSet()) {
                FieldInfo cType = fInfo.types[0];
                if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
                    validateSchema(cType.clazz);
                }
            } else if (fInfo.isMap()) {
                FieldInfo cType = fInfo.types[0];
                if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
                    validateSchema(cType.clazz);
                }
                cType = fInfo.types[1];
                if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz)) {
                    validateSchema(cType.clazz);
                }
            }
        }
        // Without server-declared id keys, ids come from the @Id annotation. Otherwise the
        // declared keys are resolved against the Java fields.
        if (classDescriptor.idKeys == null) {
            classDescriptor.fieldInfo = javaInfoArray;
            classDescriptor.processIdAnnotation(javaInfoArray);
        } else {
            classDescriptor.processIdKeys(javaInfoArray);
            //See if we need to chain back for a subclass object
            for (int j = 0; j < classDescriptor.idKeys.length; j++) {
                // An id key with no clazz belongs to a superclass. It is replaced by the
                // superclass's FieldInfo for the same Field.
                if (classDescriptor.idKeys[j].clazz == null) {
                    Class sClass = clazz;
                    do {
                        if (sClass == Object.class) break;
                        sClass = sClass.getSuperclass();
                        FieldInfo[] sIdKeys = getClassInfo(sClass).idKeys;
                        for (FieldInfo sIdKey : sIdKeys) {
                            if (sIdKey.field.equals(classDescriptor.idKeys[j].field)) {
                                classDescriptor.idKeys[j] = sIdKey;
                            }
                        }
                    } while (classDescriptor.idKeys[j] == null);
                }
            }
        }
    }

    /**
     * Reorders Java fields to match the server's field order, then appends new fields. For
     * example, server fields a,b with Java fields b,a,c give [a, b, c]. Matched fields must keep
     * their COS type, and added fields must be datatypes.
     */
    private FieldInfo[] refactorCheck(Map<String, String> cosInfo,
                                      FieldInfo[] javaInfoArray) {
        // Fewer Java fields than server fields means a field was removed, which is rejected.
        if (cosInfo.size() > javaInfoArray.length) {
            throw new XEPException("Remove column not supported.");
        } else { //Determine if added fields are valid. Or if the total fields are >= cosFieldCount.
            FieldInfo[] sortedInfo = new FieldInfo[javaInfoArray.length];//This will get written back out to caller
            int i = 0;
            Set<String> keySet = cosInfo.keySet();
            for (String fieldName : keySet) {
                for (FieldInfo fInfo : javaInfoArray) {
                    // Server names are compared with normalized Java names, in the server's order,
                    // which the LinkedHashMap from getMetaData preserves.
                    if (fieldName.equals(TypeMap.normalizeName(fInfo.field.getName()))) {
                        String cosType = TypeMap.getCOSType(fInfo.field, fInfo.field.getType(), interfaceResolver, new HashSet<Class>());
                        if (!cosInfo.get(fieldName).equals(cosType)) {
                            throw new XEPException("Types for field " + fieldName +
                                    " do not match: " + cosInfo.get(fieldName) +
                                    " vs " + cosType);
                        }
                        sortedInfo[i++] = fInfo;
                        break;
                    }
                }
            }
            if (javaInfoArray.length != keySet.size()) {
                //JavaFields minus cosFields == additionalFields
                for (FieldInfo fInfo : javaInfoArray) {
                    if (!keySet.contains(TypeMap.normalizeName(fInfo.field.getName()))) {
                        if (!TypeMap.isDatatype(fInfo.field.getType())) {
                            throw new XEPException("Unsupported refactoring field type: " + fInfo.field.getType());
                        }
                        // New fields follow all matched ones, so existing server positions do not
                        // shift.
                        sortedInfo[i++] = fInfo;
                    }
                }
            }
            return sortedInfo;
        }
    }

    /**
     * Parses the server's comma-separated class metadata into classInfo and fills fields with
     * name-to-COS-type pairs. It returns the server's compile stamp from element 0.
     */
    private synchronized String getMetaData(ClassInfo classInfo, String className, Map fields) {
        String [] metadata;
        try {
            // Any failure here, including a null result, is reported as "class not imported".
            metadata = ((String) callFunction("GetMetaData", "%apiXEP", className)).split(",");
        } catch (Exception e) {
            throw new XEPException("Matching class " + className + " not found; make sure to call importSchema first.");
        }
        // A stamp of "-1" means the class is missing, and element 1 then holds the reason.
        String timestamp = metadata[0];
        if (timestamp.equals("-1")) {
            throw new XEPException("Matching class " + className + " not found [ " + metadata[1] + "]");
        }
        String importFlags = metadata[1];
        // Import flag "0" marks a non-flat import; any other value leaves flat unchanged.
        if (importFlags.equals("0")) {
          classInfo.flat = false;
        }
        // The first character of the global name is dropped, and the byte form is rebuilt with a
        // leading '^'.
        if (!metadata[2].equals("")) {
            classInfo.globalName = metadata[2].substring(1);
            classInfo.globalNameAsBytes = ('^' + classInfo.globalName).getBytes();
        }
        // Element 3 is not read. Element 4 is the index count, and element 5 lists id field names
        // separated by ':'.
        classInfo.indexCount = Integer.parseInt(metadata[4]);
        String [] ids = metadata[5].split(":");
        List<Field> idKeys = new ArrayList<Field>();
        FieldInfo [] fieldInfoArray = FieldInfo.getFieldInfo(this, classInfo.clazz, true);
        for (String id : ids) {
            if (!id.equals("%%")) {
                idKeys.add(getKeys(id, fieldInfoArray));
            }
        }
        // A lone "%%" means a server-generated id, which maps to the single @Id(generated = true)
        // field if there is one.
        if (ids.length == 1 && ids[0].equals("%%")) { //generated key
            Field gid = getGeneratedIDKey(fieldInfoArray);
            if (gid != null) {
                idKeys.add(gid);
            }
        }
        if (!idKeys.isEmpty()) {
            FieldInfo [] idFields = new FieldInfo[idKeys.size()];
            for (int i = 0; i < idKeys.size(); i++) {
                idFields[i] = new FieldInfo(this, classInfo.flat);
                idFields[i].field = idKeys.get(i);
            }
            classInfo.idKeys = idFields;
        }
        // Runs after idKeys and flat are set from the metadata.
        classInfo.setInheritancePath();
        // Elements from 6 onward are name/type pairs. For example, 10 elements give 2 pairs at
        // positions 6/7 and 8/9. The %%CLASSNAME pair is skipped.
        int len = (metadata.length - 6) / 2;
        if (len == 0) {
            return timestamp;
        }
		for (int i=6;i<metadata.length;i+=2) {
			if (!metadata[i].equals("%%CLASSNAME")) {
		    	fields.put(metadata[i], metadata[i+1]);
			}
		}
        return timestamp;
    }

    private void checkIfClosed() {
        if (closed) {
            throw new XEPException("Not connected.");
        }
    }

    /**
     * Sends the current protocolVersion (initially "0") with client machine details. The reply is
     * "version:unicodeFlag:locale", and those values set the encoding of VLists created
     * afterwards.
     */
    private synchronized void handshake () {
        String host = "127.0.0.1";
        if (!local) {
            host = jdbcConnection.getHostAddress();
        }
        String info = (String) callFunction("Handshake", "%apiXEP", protocolVersion,
                MachineInfo.getUserName(), MachineInfo.getMachineName(), MachineInfo.getExeName(), MachineInfo.getOSInfo(), host);
        String [] serverInfo = info.split(":");
        protocolVersion = serverInfo[0];
        isUnicode = serverInfo[1].equals("1");
        serverLocale = serverInfo[2];
    }

    NodeReferenceJNIInternal createNode(String globalName) {
        return globalsConnection.createNodeReferenceInternal(globalName);
    }

    /**
     * Takes a pooled VList if one is free. A new VList gets the current Unicode flag and locale; a
     * pooled one keeps the settings it was created with.
     */
    public final VList getList(byte[] aux) {
        VList vList = vListQueue.poll();
        if (vList == null) {
            vList = new VList(aux, isUnicode, serverLocale);
        } else {
            vList.setAuxList(aux);
        }
        return vList;
    }

    public final VList getList() {
        VList vList = vListQueue.poll();
        if (vList == null) {
            return new VList(isUnicode, serverLocale);
        }
        return vList;
    }

    /**
     * Lists are cleared before pooling, so getList() can hand them out without resetting them.
     */
    public final void recycleList(VList list) {
        list.clear();
        vListQueue.add(list);
    }

    /**
     * One node reference per class, created on first use from the class's global name. It needs
     * the globals connection and is closed by close().
     */
    synchronized NodeReferenceJNIInternal getNode(Class clazz) {
        NodeReferenceJNIInternal tempNode = nodeMap.get(clazz);
        if (tempNode == null) {
            tempNode = createNode(getClassInfo(clazz).globalName);
            nodeMap.put(clazz, tempNode);
        }
        return tempNode;
    }

    /**
     * Loads the schema on first use. This needs an open connection and an imported server class.
     */
    public ClassInfo getClassInfo(Class clazz) {
        ClassInfo ci = classInfo.get(clazz);
        if (ci == null) {
            validateSchema(clazz);
            ci = classInfo.get(clazz);
        }
        return ci;
    }

    public ClassInfo getClassInfo(String clazzName) {
        return getClassInfo(loadClass(clazzName));
    }

    static void validateStringParameter(String aArg, String aArgName) {
        if (aArg == null || aArg.equals("")) {
          throw new XEPException("Invalid " + aArgName + " argument: " + aArg);
        }
    }

    /**
     * The flat flag is set on the shared generator for each call, so this method is synchronized
     * to keep imports from mixing modes.
     */
    private synchronized String [] importSchema(Class[] classesToImport, boolean flat) {
        checkIfClosed();
        if (classesToImport == null || classesToImport.length == 0) {
          throw new XEPException("Invalid argument: " + Arrays.toString(classesToImport));
        }
        if (generator == null) {
          generator = new Generator(this);
        }
        generator.setImportMode(flat);
        List<String> generated = new ArrayList<String>();
        for (Class clazz : classesToImport) {
          // In flat mode interfaces are skipped. Implementations of InterfaceResolver are never
          // imported.
          if (!skipImport(clazz, flat)) {
            generated.addAll(generator.generate(clazz.getName(), clazz));
          }
        }
        String[] ret = new String[generated.size()];
        generated.toArray(ret);
        return ret;
    }

    private static Field getKeys(String idName, FieldInfo[] fieldInfoArray) {
      for (FieldInfo info : fieldInfoArray) {
        if (info.field.getName().equals(idName)) {
          return info.field;
        }
      }
      throw new XEPException("Invalid ID: " + idName);
    }

    private Class[] loadClasses(String[] classNames) {
      Class[] classes = new Class[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
          classes[i] = loadClass(classNames[i]);
      }
      return classes;
    }

    private static boolean skipImport(Class clazz, boolean flatMode) {
      if (flatMode && clazz.isInterface()) {
        return true;
      } else {
        return InterfaceResolver.class.isAssignableFrom(clazz);
      }
    }

    /**
     * Returns the classes to import. Every .class entry in the jar is loaded, and therefore must
     * be loadable once the jar is on the system class path.
     */
    private Class[] getClassesFromJar(String jarFileName) {
        if (!jarFileName.endsWith(".jar")) {
            return new Class[]{loadClass(jarFileName)};
        }
        JarInputStream jarFile = null;
        try {
            jarFile = new JarInputStream(new FileInputStream(jarFileName));
            // The jar goes on the system class path before its classes are loaded. Without this,
            // the Class.forName path could not find them.
            addToClassPath(jarFileName);
            JarEntry jarEntry;
            List<Class> classes = new ArrayList<Class>();
            while (true) {
                jarEntry = jarFile.getNextJarEntry();
                if (jarEntry == null) {
                    break;
                }
                if (!jarEntry.isDirectory()) {
                    String name = jarEntry.getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    // Strips ".class" (6 characters), so "a/b/C.class" becomes "a.b.C".
                    name = name.substring(0, name.length() - 6);
                    name = name.replaceAll("/", "\\.");
                    classes.add(loadClass(name));
                }
            }
            Class[] c = new Class[classes.size()];
            classes.toArray(c);
            return c;
        } catch (Exception ex) {
            throw new XEPException(ex);
        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    private static void addToClassPath(String jarFileName) throws Exception {
        // Requires the system class loader to be a URLClassLoader. Otherwise the cast throws, and
        // getClassesFromJar wraps the error in XEPException.
        URLClassLoader systemLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Method addToPath = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addToPath.setAccessible(true);
        addToPath.invoke(systemLoader, new File(jarFileName).toURI().toURL());
    }

    private static Field getGeneratedIDKey(FieldInfo [] fieldInfo) {
        int fieldIndex = -1;
        for (int i = 0; i < fieldInfo.length; i++) {
            Id idAnnotation = fieldInfo[i].field.getAnnotation(Id.class);
            if (idAnnotation != null) {
                if (fieldIndex != -1) {
                    throw new XEPException("More than one @Id found.");
                }
                if (idAnnotation.generated()) {
                    fieldIndex = i;
                }
            }
        }
        if (fieldIndex != -1) {
            return fieldInfo[fieldIndex].field;
        }
        return null;
    }

    /**
     * Fills the 14-byte header in little-endian order: bytes 0–3 bufferOffset, 4–7 idCount, 8–11
     * argCount, 12 'X', 13 functionCode. Note that this overload takes argCount before idCount.
     */
    public void writeHeader(int bufferOffset, byte functionCode, int argCount, int idCount) {
        header[0] = (byte) bufferOffset;
        header[1] = (byte) (bufferOffset >> 8);
        header[2] = (byte) (bufferOffset >> 16);
        header[3] = (byte) (bufferOffset >> 24);
        header[4] = (byte) idCount;
        header[5] = (byte) (idCount >> 8);
        header[6] = (byte) (idCount >> 16);
        header[7] = (byte) (idCount >> 24);
        header[8] = (byte) argCount;
        header[9] = (byte) (argCount >> 8);
        header[10] = (byte) (argCount >> 16);
        header[11] = (byte) (argCount >> 24);
        header[12] = (byte) 'X';
        header[13] = functionCode;
    }

    /**
     * Writes data little-endian. For example, 0x01020304 becomes bytes 04 03 02 01 at offset to
     * offset+3.
     */
    public void write4ByteInt(int offset, int data) {
        buffer[offset] = (byte) data;
        buffer[offset+1] = (byte) (data >> 8);
        buffer[offset+2] = (byte) (data >> 16);
        buffer[offset+3] = (byte) (data >> 24);
    }

    /**
     * Lays out the same header directly in buffer, but with a different parameter order from the
     * header[] overload: functionCode comes first and idCount comes before argCount.
     */
    public void writeHeader(byte functionCode, int bufferOffset, int idCount, int argCount) {
        buffer[12] = (byte) 'X';
        buffer[13] = functionCode;
        write4ByteInt(0, bufferOffset);
        write4ByteInt(4, idCount);
        write4ByteInt(8, argCount);
    }

    /**
     * Same little-endian encoding as write4ByteInt, but returns the next free offset so writes can
     * be chained.
     */
    public int set4ByteInt(int data, int offset) {
        buffer[offset] = (byte) data;
        buffer[offset+1] = (byte) (data >> 8);
        buffer[offset+2] = (byte) (data >> 16);
        buffer[offset+3] = (byte) (data >> 24);
        return offset + 4;
    }
}
