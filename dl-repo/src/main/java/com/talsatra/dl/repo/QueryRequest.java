/*
 * Abstract base holding a query, the T value it is issued from and an optional time zone, all
 * fixed at construction.
 */
package com.talsatra.dl.repo;

import com.talsatra.dl.query.Query;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.TimeZone;

public abstract class QueryRequest<T,V> {

  private final Query<V> query;
  private final T       from;
  private final TimeZone timeZone;

  public QueryRequest(final Query<V> query, final T from, final TimeZone timeZone) {
    // Query and from are required and fail at once with NullPointerException; timeZone is stored
    // as given and may be null.
    this.query = Objects.requireNonNull(query);
    this.from = Objects.requireNonNull(from);
    this.timeZone = timeZone;
  }

  public Query<V> getQuery() {
    return this.query;
  }

  public T getFrom() {
    return this.from;
  }

  public TimeZone getTimeZone() {
    return this.timeZone;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("from", this.from)
      .add("timeZone", this.timeZone)
      .add("query", this.query)
      .toString();
  }

}
