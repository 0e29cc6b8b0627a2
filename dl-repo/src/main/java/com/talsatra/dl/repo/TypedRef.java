package com.talsatra.dl.repo;

/**
 * A reference to an object identified by its {@link #getType()} and an {@link #getId()},
 * which may not be enough to disambiguate objects between reads and writes.
 */
public interface TypedRef<T, I> {
  /**
   * The records type.
   */
  T getType();

  /**
   * The record's id, unique only within type.
   */
  I getId();

  /**
   * The record's uuid, globally unique.
   */
  String getUuid();

  /**
   * Redeclared so implementations compare by type, id and uuid, as TypedRefImpl does.
   */
  @Override
  int hashCode();

  @Override
  boolean equals(Object obj);
}
