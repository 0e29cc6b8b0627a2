/*
 * Immutable TypedRef whose identity is its type plus an id and a uuid, at least one of which must
 * be non-blank.
 */
package com.talsatra.dl.repo;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Basic {@link TypedRef} implementation.
 */
public class TypedRefImpl<T, I> implements TypedRef<T, I> {
  private final T type;
  private final I id; // nullable
  private final String uuid; // nullable

  public TypedRefImpl(final T type, final I id, final String uuid) {
    this.type = Preconditions.checkNotNull(type);
    // Blank means null, or empty when the id is a String; e.g. ("User", "", null) throws, while
    // ("User", "", "u1") and ("User", 7L, null) pass.
    if ((id == null || (id instanceof String && ((String) id).isEmpty())) && Strings.isNullOrEmpty(uuid)) {
      throw new IllegalArgumentException("The id and uuid must not both be blank.");
    }
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public T getType() {
    return this.type;
  }

  @Override
  public I getId() {
    return this.id;
  }

  @Override
  public String getUuid() {
    return this.uuid;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TypedRef{").append(this.type).append(":id=").append(this.id).append(",uuid=").append(this.uuid).append("}");
    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal refs hash alike.
    return Objects.hash(this.type, this.id, this.uuid);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Any TypedRef implementation can compare equal, since only its getters are read; a null id or
    // uuid on both sides counts as equal.
    if (!(obj instanceof TypedRef)) {
      return false;
    }
    final TypedRef<?, ?> other = (TypedRef<?, ?>) obj;
    return Objects.equals(this.type, other.getType()) && Objects.equals(this.id, other.getId()) && Objects.equals(this.uuid, other.getUuid());
  }
}
