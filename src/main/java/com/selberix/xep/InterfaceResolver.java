package com.selberix.xep;

/**
 * Supplied by the application to name the concrete class stored for a field declared as an interface.
 */
public interface InterfaceResolver {

  /**
   * @param declaringClass the class that declares the field, or null
   * @param fieldName the field's name, or null
   * @param interfaceClass the interface that the field is declared as
   * @return the implementation class to import and instantiate, or null for none
   */
  Class getImplementationClass(Class declaringClass, String fieldName, Class interfaceClass);
}
