package com.talsatra.dl.repo;

/**
 * Holds the id, uuid, type and persistence metadata of an entity, all unchecked. Equality is
 * identity, as entities are shared by reference within a schema.
 */
public abstract class AbstractEntity<T> implements Entity<T> {
  private final Long id;
  private final String uuid;
  private final T type;
  private final PersistenceMetadata md;

  protected AbstractEntity(Long id, String uuid, T type, PersistenceMetadata md) {
    this.id = id;
    this.uuid = uuid;
    this.type = type;
    this.md = md;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public T getType() {
    return type;
  }

  @Override
  public PersistenceMetadata getPersistenceMetadata() {
    return md;
  }
}
