/*
 * Turns a Java event class and the classes it depends on into server-side class definitions, loads
 * each one through the persister and then compiles them. The public generate first asks the server
 * whether the stored definition is current by comparing it with the Java class file's modification
 * time, and refuses to rebuild a changed class whose extent still holds data. The private
 * recursive generate walks superclasses (non-flat mode only), interfaces, embedded field types and
 * resolved interface implementations. It loads a class's superclass, interface and embedded-type
 * definitions before loading that class and recording its name, so the returned list puts those
 * before the class that uses them. Every definition-building method works on the shared
 * codeGenerator field, which getClassText replaces for each class.
 */
package com.selberix.xep.internal;

import com.selberix.util.XMLClassGenerator;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;
import com.selberix.xep.annotations.Indices;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Generator {

    /**
     * Status codes produced by eventUpToDate from the server's CompareTimestamp reply: "false"
     * maps to EVENT_NO_SUCH, "recompiled" to EVENT_RECOMPILED, and any other reply to
     * EVENT_UP_TO_DATE.
     */
    private static final int EVENT_NO_SUCH = 0;
    private static final int EVENT_UP_TO_DATE = 1;
    private static final int EVENT_RECOMPILED = 2;

    // used to pass the XEP instance internally
    private EventPersister persister;

    // used to define and save COS classes
    private XMLClassGenerator codeGenerator;

    // when true, classes are imported flat, made final and get bulk insert/fetch methods
    private boolean flatMode = true;

    public Generator(EventPersister persister) {
        this.persister = persister;
    }


    /**
     * Affects only later generate calls; the mode is read throughout the recursion, so switching
     * it between calls can give dependent classes different shapes.
     */
    public void setImportMode(boolean flat) {
        flatMode = flat;
    }

    /**
     * Returns the normalized names of every class loaded and compiled by this call, or an empty
     * list when the top-level class is already current. In that case embedded and parent classes
     * are not checked either.
     */
    public final List<String> generate(String cosClassName, Class clazz) {
        cosClassName = TypeMap.normalizeName(cosClassName);

        // Only the side effects of this check matter here; its return value is discarded.
        TypeMap.isEvent(clazz, new ArrayDeque<Class>());

        int status = eventUpToDate(clazz, cosClassName);

        // if event class exists and is up-to-date
        if (status == EVENT_UP_TO_DATE) return new ArrayList<String>();

        // The extent is checked for both a missing and a recompiled class. A non-empty extent
        // blocks only the recompiled case, and an empty one is cleaned up after compiling.
        boolean emptyExtent = extentEmpty(cosClassName);
        if (status == EVENT_RECOMPILED && !emptyExtent)
            throw new XEPException("Cannot import - extent for " + cosClassName + " not empty.");

        // initialize generator
        List<String> classes = new ArrayList<String>();
        // Fills classes in load order; compile then processes them in that same order.
        generate(clazz, false, classes);
        // compile event class
        compile(classes);

        if (emptyExtent) cleanupExtent(cosClassName);

        return classes;
    }


    /**
     * Returns the modification time of the class file that holds clazz, using the top-level class
     * for member classes because they share its file. Any failure, such as a missing resource,
     * falls back to the epoch timestamp rather than throwing. The same string is stored as
     * IMPORTTIMESTAMP and sent to CompareTimestamp, so both sides compare identical formats.
     */
    public static String getClassLastCompiled(Class clazz) {
        try {
            if (clazz.isMemberClass()) clazz = TypeMap.getTopLevelClass(clazz);

            // lookup the class file resource by its simple name
            String lookup = clazz.getSimpleName() + ".class";
            Timestamp ts = new Timestamp(clazz.getResource(lookup).openConnection().getLastModified());
            return ts.toString();
        } catch (Exception e) {}

        return new Timestamp(0).toString();
    }

    /**
     * Recursively generates and loads one class and whatever it depends on, appending each
     * normalized name to accumulateClasses once that class is loaded. Enums and Serializable
     * produce nothing. The serial flag makes the class a serial (embedded) object instead of a
     * persistent one and is passed unchanged to parents, interfaces and implementations.
     */
    private synchronized void generate(final Class clazz, final boolean serial, List<String> accumulateClasses) {
        if (clazz.isEnum()) return;


        // if already processed during this call
        if (accumulateClasses.contains(TypeMap.normalizeName(clazz.getName()))) return;

        if (clazz == Serializable.class) return;

        final Class superClass = clazz.getSuperclass();

        // Parents are generated only in non-flat mode, because flat mode copies inherited fields
        // into the class itself. Interfaces are visited in both modes.
        if (!flatMode && superClass != null && superClass != Object.class) {
            generate(superClass, serial, accumulateClasses);
        }
        // check all interfaces and subinterfaces

        final Class[] interfaces = clazz.getInterfaces();
        for (int idx = 0; idx < interfaces.length; idx++) {
            generate(interfaces[idx], serial, accumulateClasses);
        }

        final String cosClassName = TypeMap.normalizeName(clazz.getName());

        Set<Class> embeddedClasses = new HashSet<Class>();
        // Building the text also collects the types of embedded fields into embeddedClasses. The
        // XML is turned into a string here, before the recursion below replaces the shared
        // codeGenerator.
        final String cosClassXML = getClassText(cosClassName, clazz, serial, embeddedClasses);

        for (Class cl : embeddedClasses) {

            // An embedded type becomes serial in flat mode or when it carries @Embedded; otherwise
            // it is generated as a persistent class. An embedded type that is already current on
            // the server is skipped.
            boolean embSerial = false;
            String cosEmbClassName = TypeMap.normalizeName(cl.getName());
            if (flatMode || cl.isAnnotationPresent(Embedded.class))
                embSerial = true;
            int status = eventUpToDate(cl, cosEmbClassName);
            if (status != EVENT_UP_TO_DATE)
                generate(cl, embSerial, accumulateClasses);
        }

        // Loading happens after the embedded types, so their definitions exist before this class
        // refers to them. The name is added only afterwards.
        Util.loadClass(persister, cosClassXML);
        accumulateClasses.add(cosClassName);

        if (persister.getInterfaceResolver() != null) {
            // When an interface resolver is present, the implementation it returns for an
            // interface is generated as well, with the same serial flag. A null result is ignored.
            if (clazz.isInterface()) {
                final Class clazzImpl = persister.getInterfaceResolver().getImplementationClass(null, null, clazz);

                if (clazzImpl != null) {
                    generate(clazzImpl, serial, accumulateClasses);
                }
            }
        }
    }

    /**
     * Asks the server to compare its stored timestamp for cosClassName with the Java class file's
     * timestamp, then maps the string reply to one of the three status codes.
     */
    private synchronized int eventUpToDate(final Class clazz, String cosClassName) {
        String resultTimestamp = (String) persister.callFunction("CompareTimestamp", "%apiXEP", cosClassName, getClassLastCompiled(clazz));
        if (resultTimestamp.equals("recompiled")) {
            return EVENT_RECOMPILED;
        }

        if (resultTimestamp.equals("false")) {
            return EVENT_NO_SUCH;
        }

        return EVENT_UP_TO_DATE;
    }


    // adds superclass(es); classes (not interfaces) start from %Library.Persistent

    private void addSupers(boolean inter, Object classDef, Class superClass, Class[] interfaces) {
        String supers = "";
        if (!inter)
            supers = "%Library.Persistent";
        if (superClass != null && superClass != Object.class) {
            if (!supers.equals("")) supers = supers + ",";
            supers = TypeMap.normalizeName(superClass.getName());
        }
        for (int idx = 0; idx < interfaces.length; idx++) {
            if (!supers.equals("")) {
                supers = supers + ",";
            }
            supers = supers + TypeMap.normalizeName(interfaces[idx].getName());
        }

        codeGenerator.addSuper(classDef, supers);
    }

    /**
     * Creates the empty definition and sets its superclasses, abstractness, SQL table settings and
     * import parameters. The SQL table name is the last dotted segment, so "a.b.Person" becomes
     * "Person".
     */
    private synchronized Object createClass(Class clazz, String cosClassName, boolean serial) {

        String sqlName = cosClassName;
        int lastDotIdx = cosClassName.lastIndexOf(".");
        if (lastDotIdx != -1)
            sqlName = cosClassName.substring(lastDotIdx + 1);

        Object classDef = codeGenerator.createEmptyClass(cosClassName);

        // Serial classes get only %Library.SerialObject as their parent and receive no table name,
        // class type or DDL settings.
        if (serial) {
            codeGenerator.addSuper(classDef, "%Library.SerialObject");
        } else {
            Class superClass = clazz.getSuperclass();
            Class[] interfaces = clazz.getInterfaces();
            // For an interface, getSuperclass returns null, which is not Object.class, so in
            // non-flat mode interfaces always go through addSupers. In flat mode every non-serial
            // class gets only %Library.Persistent.
            if (!flatMode && (superClass != Object.class || interfaces.length != 0))
                addSupers(clazz.isInterface(), classDef, superClass, interfaces);
            else
                codeGenerator.addSuper(classDef, "%Library.Persistent");

            // Abstract classes and interfaces become abstract only in non-flat mode. In flat mode
            // even these get a table.
            if (!flatMode && (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()))) {
                codeGenerator.makeAbstract(classDef);
            } else {
                codeGenerator.addDdlAllowed(classDef);
                codeGenerator.setSqlTableName(classDef, sqlName);
                codeGenerator.setClassType(classDef, "persistent");
            }

        }

        // store class timestamp to easily check whether it's up-to-date
        codeGenerator.createParameter(classDef, "IMPORTTIMESTAMP", getClassLastCompiled(clazz));

        // every time a class is imported in flat mode or a serial class,
        // we make it final
        if (flatMode || serial) codeGenerator.defineIsFinal(classDef, true);

        // mark flat or serial classes with import flag 1, all others with 0
        if (flatMode || serial)
            codeGenerator.createParameter(classDef, "IMPORTFLAGS", "1");
        else {
            codeGenerator.createParameter(classDef, "IMPORTFLAGS", "0");
        }

        return classDef;
    }

    /**
     * Starts a fresh codeGenerator for this class, so any definition in progress for an earlier
     * class is dropped. Steps run in order: class shell, indices, properties, then the bulk
     * methods that embed the server's global name for this class.
     */
    private synchronized String getClassText(String cosClassName, Class clazz, boolean serial, Set<Class> embeddedClasses) {
        // initialize generator

        codeGenerator = new XMLClassGenerator();
        String accessor = (String) persister.callFunction("GetGlobalName", "%apiXEP", cosClassName);
        // create objects and methods

        Object classDef = createClass(clazz, cosClassName, serial);
        generateIndices(classDef, clazz);
        generateProperties(clazz, classDef, embeddedClasses);
        // bulk insert and bulk fetch methods are generated for flat, non-serial classes only
        if (flatMode && !serial) {
            generateBulkInsertCode(classDef, accessor);
            generateBulkFetchCode(classDef, accessor);
        }


        return codeGenerator.saveAsString(classDef);
    }

    /**
     * Adds one property for each field returned by FieldInfo.getAllFields in the current mode.
     * embeddedTypes is passed to TypeMap.getCOSType, and the caller later generates the types it
     * collects.
     */
    private synchronized void generateProperties(final Class clazz, Object classDef, Set<Class> embeddedTypes) {
        String cosType, propertyName;

        List<Field> fields = FieldInfo.getAllFields(clazz, flatMode);

        for (int i = 0; i < fields.size(); i++) {
            Field currentField = fields.get(i);
            // if longer than 179 chars, then throw exception
            if (((propertyName = TypeMap.normalizeName(currentField.getName())).length() > 179)) {
                throw new XEPException("Property name for " + propertyName + " is longer than 180 characters.");
            }

            // skip generated field
            if (generatedIdField(currentField)) continue;

            Class fieldType = currentField.getType();
            // Only flat mode lets the interface resolver influence property types. Non-flat mode
            // passes null.
            if (flatMode) {
                cosType = TypeMap.getCOSType(currentField, fieldType, persister.getInterfaceResolver(), embeddedTypes);
            } else {
                cosType = TypeMap.getCOSType(currentField, fieldType, null, embeddedTypes);
            }
            codeGenerator.createProperty(classDef, propertyName, cosType);
        }
    }

    private static boolean generatedIdField(final Field field) {
        Id id = field.getAnnotation(Id.class);
        if (id != null)
            if (id.generated()) return true;

        return false;
    }

    private synchronized void generateIndices(Object classDef, Class clazz) {
        // nothing to do if interface
        if (clazz.isInterface())
            return;

        List<Field> fields = FieldInfo.getAllFields(clazz, true);

        String[] idfields = null;
        Index[] indices = getIndexAnnotations(clazz);
        Field specialIDField = null;
        boolean inheritsId = false;

        // At most one @Id may appear across declared and inherited fields. An inherited one sets
        // only inheritsId and creates no key here.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Id idAnnotation = field.getAnnotation(Id.class);
            if (idAnnotation != null) {
                if (specialIDField != null)
                    throw new XEPException("Cannot have more than one @Id.");

                // if @Id declared in current class
                if (field.getDeclaringClass() == clazz) {
                    specialIDField = fields.get(i);
                } else {
                    inheritsId = true;
                }
            }
        }

        // create id key as per @id annotation
        if (specialIDField != null) {
            Id idAnnotation = specialIDField.getAnnotation(Id.class);

            // A generated id must be the boxed Long type; a primitive long field is rejected.
            if (idAnnotation.generated()) {
                if (specialIDField.getType() != Long.class)
                    throw new XEPException("Generated @Id has to be java.lang.Long type.");
            } else {
                Class idClass = specialIDField.getType();
                if (idClass == int.class || idClass == Integer.class
                        || idClass == long.class || idClass == Long.class || idClass == String.class) {
                    // create id key from the @Id field
                    String fieldName = specialIDField.getName();
                    // A user-supplied id becomes an ID key named after the field and built on that
                    // field alone.
                    codeGenerator.createIdKey(classDef, fieldName, fieldName);
                } else
                    throw new XEPException("User defined @Id can be only int, long, Integer, Long or String.");
            }
        }

        // get all indexes as per index annotation
        if (indices == null || indices.length == 0) {
            // With no index annotations, flat mode needs nothing more. Non-flat mode requires an
            // own or inherited @Id, or @Embedded on the class, and otherwise throws.
            if (!flatMode) {
                // we check for @Id + @Embedded only if strict mode
                if (specialIDField != null || inheritsId || (clazz.getAnnotation(Embedded.class) != null))
                    return;
                else
                    throw new XEPException("Unable to import " + clazz.getName()
                            + ". User defined id key required in full mode.");
            } else {
                return;
            }

        }

        for (int i = 0; i < indices.length; i++) {
            String[] indexfields = indices[i].fields();
            String indexName = indices[i].name();
            // The name is checked before the skip below, so an invalid name throws even when it
            // would be skipped.
            verifyIndexName(indexName);
            String nfields = "";
            if (fields.isEmpty() || indexName.equals("")) continue;

            // for each field
            for (int idx2 = 0; idx2 < indexfields.length; idx2++) {
                boolean found = false;

                // normalize name as we store properties
                indexfields[idx2] = TypeMap.normalizeName(indexfields[idx2]);

                // Builds the comma-separated field list in annotation order. For example, fields()
                // {"a","b"} on a class having both fields gives "a,b". A name with no matching
                // field throws at once.
                for (int idx3 = 0; idx3 < fields.size(); idx3++) {
                    if (fields.get(idx3).getName().equals(indexfields[idx2])) {
                        if (!nfields.equals(""))
                            nfields = nfields + ",";
                        nfields = nfields + indexfields[idx2];
                        found = true;
                        break;
                    }
                }

                // field declared for index but not present
                if (!found) throw new XEPException("Invalid index " + indexName + " (index field " + indexfields[idx2] + " not found)");
            }

            if (nfields.equals("")) continue;

            // An index of type none is validated but not created.
            if (indices[i].type() == IndexType.none) continue;

            if (indices[i].type() == IndexType.simple) {
                codeGenerator.createIndex(classDef, indexName, nfields);
            } else if (indices[i].type() == IndexType.idkey) {
                // Only one idkey index is allowed, and not alongside an @Id field declared in this
                // class. idfields records that one has already been created.
                if (idfields != null)
                    throw new XEPException("Only one IDKEY allowed.");

                // User Id has been declared

                if (specialIDField != null)
                    throw new XEPException("IDKEY specified for a class already marked with @Id.");


                codeGenerator.createIdKey(classDef, indexName, nfields);
                idfields = indexfields;
            } else {
                // any other index type is passed on by name
                codeGenerator.createIndex(classDef, indexName, nfields, indices[i].type().toString());

            }
        }
    }

    /**
     * Index names may not contain an underscore or a dollar sign.
     */
    private static void verifyIndexName(String indexName) {
        if (indexName.contains("_") || indexName.contains("$")) {
            throw new XEPException("Invalid index name: " + indexName);
        }
    }

    private static Index[] getIndexAnnotations(Class clazz) {

        Indices indices = (Indices) clazz.getAnnotation(Indices.class);
        if (indices != null)
            return indices.value();

        Index index = (Index) clazz.getAnnotation(Index.class);
        if (index == null)
            return null;

        return new Index[]{index};
    }

    /**
     * Compiles each name through %apiXEP in list order.
     */
    private synchronized void compile(List<String> compile) {
        for (String className : compile) {
            Util.callApiXEP(persister, "Compile", className);
        }
    }

    /**
     * True for any reply other than "0". For example, a reply of "1" means the extent is empty.
     */
    private boolean extentEmpty(String cosType) {

        return !persister.callFunction("IsExtentEmpty", "%apiXEP", cosType).equals("0");
    }

    private void cleanupExtent(String cosType) {

        Util.callApiXEP(persister, "CleanUpExtent", cosType);
    }

    /**
     * Builds the static BulkFetch method, whose body repeatedly executes the code passed in fetch
     * and counts rows in rows. The loop stops when %qscc(%qacn) equals 100. The method returns the
     * row count, or -1 if an exception is caught. The accessor string is inserted verbatim into
     * the body, and body lines use a tab indent and CRLF endings.
     */
    private void generateBulkFetchCode(
            Object classDef, String accessor) {
        // generate bulk fetch code
        StringBuilder code = new StringBuilder();
        code.append("\tSet rows=0\r\n\tTry {\r\n\t\tFor {\r\n\t\t\tXecute fetch\r\n\t\t\tIf %qscc(%qacn)=100 Set x=$zobjexport(0,8) Quit\r\n\t\t\tIf $zobjexport(");
        code.append(accessor).append("(%datax(%qacn,1)),50) Set x=$zobjexport(%qmsgid,1),x=$zobjexport(%qacn,2)\r\n");
        code.append("\t\t\tSet rows=rows+1\r\n").append("\t\t}\r\n").append("\t} Catch exception {\r\n");
        code.append("\t\tSet rows=-1\r\n").append("\t}\r\n").append("\tQuit rows\r\n");

        // create bulk fetch method
        Object method = codeGenerator.createMethod(classDef, "BulkFetch");
        codeGenerator.defineIsStatic(method, true);
        codeGenerator.defineReturnType(method, "%Integer");
        String[] args = {"%String"};
        String[] argNames = {"fetch"};
        codeGenerator.defineArguments(method, args, argNames);

        codeGenerator.defineBody(method, code.toString());
    }

    /**
     * Builds the static BulkInsert method, which runs its per-row statement count times. It
     * branches on ids: 0, 1, 2, 4 and 5 each use their own storage statement, and any other value
     * uses %SaveDirect with a returned subscript. The accessor string is inserted verbatim into
     * each branch that addresses the global directly.
     */
    private void generateBulkInsertCode(
            Object classDef, String accessor) {
        // generate bulk insertion code
        StringBuilder code = new StringBuilder();
        code.append("\tSet error=0\r\n\tTry {\r\n\t\tIf ids=0 {\r\n\t\t\tFor i=1:1:count Set ").append(accessor);
        code.append("($seq(").append(accessor).append("))=$zobjexport($zla($zobjexport(4,13)),13)\r\n");
        code.append("\t\t} ElseIf ids=1 {\r\n").append("\t\t\tFor i=1:1:count Set @(\"").append(accessor);
        code.append("(\"_$zobjexport($zla($zobjexport(4,13)),13)_\")\")=$zobjexport($zla($zobjexport(4,13)),13)\r\n");
        code.append("\t\t} ElseIf ids=2 {\r\n").append("\t\t\tFor i=1:1:count Set subscript=$seq(");
        code.append(accessor).append("),").append(accessor).append("(subscript)=$zobjexport($zla($zobjexport(4,13)),13) set x=$zobjexport(subscript,18)\r\n");
        code.append("\t\t} ElseIf ids=4 {\r\n");
        code.append("\t\t\tFor i=1:1:count Set error=..%SaveDirect(\"\",\"\",$zobjexport($zla($zobjexport(4,13)),13))\r\n");
        // After %SaveDirect, a result of 1 is turned into 0, so error is 0 on that outcome and
        // otherwise holds what %SaveDirect returned.
        code.append("\t\t\tSet:error=1 error=0\r\n").append("\t\t} ElseIf ids=5 {\r\n").append("\t\t\tFor i=1:1:count {\r\n");
        // For ids=5, each incoming id is split on "||" into at most 256 pieces, stopping at the
        // first empty piece, and the pieces are collected into a list passed to %SaveDirect.
        code.append("\t\t\t\tset idList=\"\",id=$zobjexport($zla($zobjexport(4,13)),13)\r\n").append("\t\t\t\tfor ii=1:1:256 {\r\n");
        code.append("\t\t\t\t\tset idKey=$piece(id,\"||\",ii)\r\n").append("\t\t\t\t\tquit:idKey=\"\"\r\n");
        code.append("\t\t\t\t\tset idList=idList_$listbuild(idKey)\r\n").append("\t\t\t\t}\r\n");
        code.append("\t\t\t\tSet error=..%SaveDirect(\"\",idList,$zobjexport($zla($zobjexport(4,13)),13))\r\n").append("\t\t\t}\r\n");
        code.append("\t\t\tSet:error=1 error=0\r\n").append("\t\t} Else {\r\n");
        code.append("\t\t\tFor i=1:1:count Set subscript=\"\", error=..%SaveDirect(.subscript,\"\",$zobjexport($zla($zobjexport(4,13)),13)) set x=$zobjexport(subscript,18)\r\n");
        code.append("\t\t\tSet:error=1 error=0\r\n").append("\t\t}\r\n").append("\t} Catch exception {\r\n");
        // A caught exception makes the method return 400 instead of the %SaveDirect result.
        code.append("\t\tSet error=400\r\n").append("\t}\r\n").append("\tQuit error\r\n");

        // create bulk insert method
        Object method = codeGenerator.createMethod(classDef, "BulkInsert");
        codeGenerator.defineIsStatic(method, true);
        codeGenerator.defineReturnType(method, "%Integer");
        String[] args = {"%Integer", "%Integer"};
        String[] argNames = {"ids", "count"};
        codeGenerator.defineArguments(method, args, argNames);

        codeGenerator.defineBody(method, code.toString());
    }


}
