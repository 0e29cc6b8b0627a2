package com.talsatra.dl.repo;

/**
 * A persisted type of a Schema together with its persistence metadata.
 *
 * @param <T> the type used to model Java Types at the persistence level
 */
public interface Entity<T> {

  /**
   * Numeric id of the entity's type.
   */
  Long getId();

  /**
   * Unique key of the entity within a schema.
   */
  String getUuid();

  T getType();

  PersistenceMetadata getPersistenceMetadata();
}
