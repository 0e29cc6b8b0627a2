package com.talsatra.dl.repo;

/**
 * One step of a path: a field on an entity and the type it yields.
 */
public interface EntityAndField<T> {

  Entity<T> getEntity();

  String getField();

  T getFieldType();

  /**
   * True for a hop through a relationship rather than a stored data field.
   */
  boolean isVirtualField();
}
