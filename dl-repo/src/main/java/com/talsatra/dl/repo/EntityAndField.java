package com.talsatra.dl.repo;

/**
 * One step of a path: a field on an entity and the type it yields.
 */
public interface EntityAndField<T> {

  T getFieldType();
}
