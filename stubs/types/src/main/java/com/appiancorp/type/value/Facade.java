// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.value;

/**
 * Read-only view of a value.
 */
public interface Facade<T> {

  /**
   * The number of items of a list value.
   */
  int count();

  /**
   * A view of item i of a list value.
   */
  Facade<T> nth(int i);

  /**
   * The value this view wraps.
   */
  T wrapped();
}
