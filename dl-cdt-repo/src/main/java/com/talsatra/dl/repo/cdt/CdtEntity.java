/*
 * Wraps a Datatype and its persistence metadata as a repository entity, taking the entity id and
 * name from the type itself; instances come only from the builder or the entity shortcut, which
 * set both values before the private constructor reads them.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.AbstractEntity;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;

/**
 * A Cdt entity
 */
public class CdtEntity extends AbstractEntity<Datatype> implements Entity<Datatype> {

  /**
   * The type must be set before build, because its id and qualified name are read here; a builder
   * with no type fails with a NullPointerException.
   */
  private CdtEntity(Builder b) {
    super(b.type.getId(), b.type.getQualifiedName().toString(), b.type, b.md);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Entity[");
    sb.append(getType().getName());
    sb.append(" (id=").append(getId()).append(")");
    sb.append("]");
    return sb.toString();
  }

  public static Entity<Datatype> entity(Datatype dt, PersistenceMetadata md) {
    return builder().type(dt).md(md).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Datatype type;
    private PersistenceMetadata md;

    private Builder() {}

    public Builder type(Datatype type) {
      this.type = type;
      return this;
    }

    public Builder md(PersistenceMetadata md) {
      this.md = md;
      return this;
    }

    public CdtEntity build() {
      return new CdtEntity(this);
    }

  }

}
