/*
 * Pairs an entity type with its persistence metadata in final fields, built directly or through
 * the fluent Builder. The Builder only collects values, and build hands them to the constructor.
 * The constructor's Preconditions checks throw NullPointerException with the message "type" or
 * "md" if either value was never set.
 */
package com.talsatra.dl.repo;

import com.google.common.base.Preconditions;

public class EntityImpl<T> implements Entity<T> {
  private final T type;
  private final PersistenceMetadata md;

  public EntityImpl(T type, PersistenceMetadata md) {
    this.type = Preconditions.checkNotNull(type, "type");
    this.md = Preconditions.checkNotNull(md, "md");
  }

  @Override
  public T getType() {
    return type;
  }

  @Override
  public PersistenceMetadata getPersistenceMetadata() {
    return md;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Renders as Entity[type: md], using both values' toString.
    sb.append("Entity[").append(type).append(": ").append(md).append("]");
    return sb.toString();
  }

  public static <T> Builder<T> builder() {
    return new Builder<T>();
  }

  public static class Builder<T> {
    private T type;
    private PersistenceMetadata md;

    protected Builder() {
    }

    public Builder<T> type(T type) {
      this.type = type;
      return this;
    }

    public Builder<T> md(PersistenceMetadata md) {
      this.md = md;
      return this;
    }

    public EntityImpl<T> build() {
      return new EntityImpl<T>(type, md);
    }
  }

}
