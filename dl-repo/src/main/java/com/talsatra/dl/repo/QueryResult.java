/*
 * Immutable batch of query results together with a total count and nested snippet lists.
 */
package com.talsatra.dl.repo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A QueryResult is a batch of results from a QueryRequest.
 *
 */
public final class QueryResult<T> {
  private final long                            totalCount;
  private final ImmutableList<T>                results;
  private final ImmutableList<ImmutableList<String>> snippets;

  public QueryResult(final long totalCount, final ImmutableList<T> results, final ImmutableList<ImmutableList<String>> snippets) {
    // totalCount is stored as given and not checked against results, so it can exceed
    // results.size() when this is one batch of a larger match.
    this.totalCount = totalCount;
    this.results = Preconditions.checkNotNull(results);
    // Only results is null-checked; snippets may be null.
    this.snippets = snippets;
  }

  public long getTotalCount() {
    return this.totalCount;
  }

  public ImmutableList<T> getResults() {
    return this.results;
  }

  public ImmutableList<ImmutableList<String>> getSnippets() {
    return this.snippets;
  }

  @Override
  public String toString() {
    // Prints only the size of results, keeping the string short for large batches; snippets are
    // left out.
    return MoreObjects.toStringHelper(this)
        .add("totalCount", this.totalCount)
        .add("results.size()", this.results.size())
        .toString();
  }

}
