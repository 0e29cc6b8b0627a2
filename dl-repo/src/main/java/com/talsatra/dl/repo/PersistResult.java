/*
 * Holds the values a persist call produced as an immutable list, filled through a mutable Builder
 * whose build() takes a snapshot of the collected values.
 */
package com.talsatra.dl.repo;

import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class PersistResult<V> {

  private final ImmutableList<V> data;

  private PersistResult(final Builder<V> builder) {
    // copyOf takes a snapshot, so later calls on the same builder do not change this result; it
    // throws NullPointerException if any collected value is null.
    this.data = ImmutableList.copyOf(builder.data);
  }

  public ImmutableList<V> getData() {
    return data;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PersistResult{data=");
    ToStringFunction.append(sb, this.data, 3);
    sb.append("}");
    return sb.toString();
  }

  public static <V> Builder<V> builder() {
    return new Builder<>();
  }

  public static final class Builder<V> {

    private final List<V> data = new ArrayList<>();

    private Builder() {
    }

    public Builder<V> value(final V value) {
      this.data.add(value);
      return this;
    }

    @SafeVarargs
    public final Builder<V> values(final V... values) {
      // Arrays.asList wraps the varargs so both overloads share the same addAll path.
      return values(Arrays.asList(values));
    }

    public Builder<V> values(final Collection<V> values) {
      this.data.addAll(values);
      return this;
    }

    public PersistResult<V> build() {
      return new PersistResult<>(this);
    }
  }

}
