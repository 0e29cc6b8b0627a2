// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.suiteapi.type.exceptions;

/**
 * Thrown when a datatype id or qualified name is not known to a type provider.
 */
public class InvalidTypeException extends RuntimeException {

  public InvalidTypeException(String message) {
    super(message);
  }
}
