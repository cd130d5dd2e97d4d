package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field that is the object's id key. A generated id is assigned by the server and must be java.lang.Long.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
  /**
   * When true, the server assigns the value and the field is left out of the stored record. It is
   * honoured only when the class has a single id key.
   */
  boolean generated() default false;
}
