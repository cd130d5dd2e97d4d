package com.selberix.xep;

/**
 * Unchecked exception thrown by XEP operations.
 */
public class XEPException extends RuntimeException {

  public XEPException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString().
   */
  public XEPException(Throwable cause) {
    super(cause);
  }
}
