/*
 * Builds the XML export of one server class in memory and turns it into a string. createEmptyClass
 * makes a DOM document and returns its Class element, the handle that the class-level methods cast
 * back and extend. The set, define and create methods add children through setValue, addNamed and
 * addValue, and insert ranks each new child by the order lists. createMethod hands back a Method
 * element that the define methods fill in. saveAsString writes the whole owning document.
 */
package com.selberix.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

public class XMLClassGenerator {

  /* Builds a server class definition as XML:
     <Export><Class name="p.C">
       <Super/> <Abstract/> <DdlAllowed/> <SqlTableName/> <ClassType/> <Final/>
       <Parameter name=".."><Default/></Parameter>...
       <Property name=".."><Type/></Property>...
       <Index name=".."><Properties/><IdKey/><Type/></Index>...
       <Method name=".."><ClassMethod/><ReturnType/><FormalSpec/><Implementation/></Method>...
     </Class></Export>
     Children are kept in this order whatever order they are created in; elements of the same
     kind stay in creation order. Class definitions are passed around as their DOM Element. */

  private static final List<String> CLASS_ORDER = Arrays.asList(
          "Super", "Abstract", "DdlAllowed", "SqlTableName", "ClassType", "Final",
          "Parameter", "Property", "Index", "Method");
  private static final List<String> INDEX_ORDER = Arrays.asList("Properties", "IdKey", "Type");
  private static final List<String> METHOD_ORDER = Arrays.asList(
          "ClassMethod", "ReturnType", "FormalSpec", "Implementation");

  /**
   * Each call makes a separate document; the returned Class element carries it, and saveAsString
   * reaches it through getOwnerDocument.
   */
  public Object createEmptyClass(String name) {
    Document document;
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      // Parser configuration failures are rethrown unchecked, so callers handle no checked
      // exception.
      throw new RuntimeException(e);
    }
    Element export = document.createElement("Export");
    document.appendChild(export);
    Element classDef = document.createElement("Class");
    classDef.setAttribute("name", name);
    export.appendChild(classDef);
    return classDef;
  }

  public void addSuper(Object classDef, String supers) {
    setValue((Element) classDef, "Super", supers, CLASS_ORDER);
  }

  public void makeAbstract(Object classDef) {
    setValue((Element) classDef, "Abstract", "1", CLASS_ORDER);
  }

  public void addDdlAllowed(Object classDef) {
    setValue((Element) classDef, "DdlAllowed", "1", CLASS_ORDER);
  }

  public void setSqlTableName(Object classDef, String name) {
    setValue((Element) classDef, "SqlTableName", name, CLASS_ORDER);
  }

  public void setClassType(Object classDef, String type) {
    setValue((Element) classDef, "ClassType", type, CLASS_ORDER);
  }

  public void defineIsFinal(Object classDef, boolean isFinal) {
    // Final is always written, as 1 or 0, while Abstract and DdlAllowed are only ever set to 1.
    setValue((Element) classDef, "Final", isFinal ? "1" : "0", CLASS_ORDER);
  }

  public void createParameter(Object classDef, String name, String value) {
    Element parameter = addNamed((Element) classDef, "Parameter", name);
    // Default is appended directly: the new Parameter has no other children, so no ranking is
    // needed.
    addValue(parameter, "Default", value);
  }

  public void createProperty(Object classDef, String name, String type) {
    Element property = addNamed((Element) classDef, "Property", name);
    addValue(property, "Type", type);
  }

  public void createIdKey(Object classDef, String indexName, String fields) {
    Element index = addNamed((Element) classDef, "Index", indexName);
    setValue(index, "Properties", fields, INDEX_ORDER);
    setValue(index, "IdKey", "1", INDEX_ORDER);
  }

  public void createIndex(Object classDef, String name, String fields) {
    Element index = addNamed((Element) classDef, "Index", name);
    setValue(index, "Properties", fields, INDEX_ORDER);
  }

  public void createIndex(Object classDef, String name, String fields, String type) {
    Element index = addNamed((Element) classDef, "Index", name);
    setValue(index, "Properties", fields, INDEX_ORDER);
    setValue(index, "Type", type, INDEX_ORDER);
  }

  public Object createMethod(Object classDef, String name) {
    // The returned Method element is what defineIsStatic, defineReturnType, defineArguments and
    // defineBody take.
    return addNamed((Element) classDef, "Method", name);
  }

  public void defineIsStatic(Object method, boolean isStatic) {
    setValue((Element) method, "ClassMethod", isStatic ? "1" : "0", METHOD_ORDER);
  }

  public void defineReturnType(Object method, String type) {
    setValue((Element) method, "ReturnType", type, METHOD_ORDER);
  }

  /**
   * FormalSpec lists name:type pairs, e.g. "ids:%Integer,count:%Integer".
   */
  public void defineArguments(Object method, String[] types, String[] names) {
    StringBuilder spec = new StringBuilder();
    // The loop follows names.length, so types must be at least as long. Names {"ids","count"} with
    // types {"%Integer","%Integer"} give "ids:%Integer,count:%Integer", and an empty names array
    // gives an empty FormalSpec.
    for (int i = 0; i < names.length; i++) {
      if (i > 0) spec.append(',');
      spec.append(names[i]).append(':').append(types[i]);
    }
    setValue((Element) method, "FormalSpec", spec.toString(), METHOD_ORDER);
  }

  public void defineBody(Object method, String code) {
    setValue((Element) method, "Implementation", code, METHOD_ORDER);
  }

  /**
   * The whole document, without XML declaration or indentation, starting with <Export>.
   */
  public String saveAsString(Object classDef) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter writer = new StringWriter();
      // The owner document is transformed, not just the Class element, so the output starts at
      // Export.
      transformer.transform(new DOMSource(((Element) classDef).getOwnerDocument()), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // appends <tag name="name"/> after the other children of its kind
  private static Element addNamed(Element parent, String tag, String name) {
    Element element = parent.getOwnerDocument().createElement(tag);
    element.setAttribute("name", name);
    // Always ranked by CLASS_ORDER, since Parameter, Property, Index and Method elements only go
    // under Class.
    insert(parent, element, CLASS_ORDER);
    return element;
  }

  // appends <tag>value</tag> as the last child
  private static void addValue(Element parent, String tag, String value) {
    Element element = parent.getOwnerDocument().createElement(tag);
    // A null value becomes an empty element rather than a missing one.
    element.setTextContent(value == null ? "" : value);
    parent.appendChild(element);
  }

  // sets the text of the single <tag> child, creating it in its place when missing
  private static void setValue(Element parent, String tag, String value, List<String> order) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only direct children are matched, and the first match is overwritten. Calling
      // setSqlTableName twice therefore leaves one element holding the last value.
      if (n.getNodeName().equals(tag)) {
        n.setTextContent(value == null ? "" : value);
        return;
      }
    }
    Element element = parent.getOwnerDocument().createElement(tag);
    element.setTextContent(value == null ? "" : value);
    insert(parent, element, order);
  }

  // inserts element before the first child that comes later in order
  private static void insert(Element parent, Element element, List<String> order) {
    // A tag missing from order gets rank -1, which places it before the first listed child.
    int rank = order.indexOf(element.getNodeName());
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Strict greater-than skips children of equal rank. A new Property (rank 7) added to Super,
      // Parameter, Method lands before Method (9 > 7) and after any earlier Property.
      if (order.indexOf(n.getNodeName()) > rank) {
        parent.insertBefore(element, n);
        return;
      }
    }
    // Reached when no child ranks later, including when the parent has no children.
    parent.appendChild(element);
  }
}
