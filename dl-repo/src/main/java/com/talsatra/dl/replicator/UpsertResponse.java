package com.talsatra.dl.replicator;

import com.talsatra.dl.replicator.stats.PersisterUpsertStats;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * A response from an upsert.
 */
@Immutable
public final class UpsertResponse<T, I> {

  /**
   * the stats for the upsert
   */
  public final PersisterUpsertStats stats;

  /**
   * the result of the upserts; each item represents an upserted typed ref
   */
  public final UpsertResult<T, I> result;

  private UpsertResponse(PersisterUpsertStats stats, UpsertResult<T, I> result) {
    // Both parts are required; use empty() rather than nulls when nothing was upserted.
    this.stats = Objects.requireNonNull(stats);
    this.result = Objects.requireNonNull(result);
  }

  @SuppressWarnings("rawtypes")
  private static final UpsertResponse EMPTY = new UpsertResponse<>(PersisterUpsertStats.noUpserts(), UpsertResult.empty());

  /**
   * Returns an empty response.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @return an empty response
   */
  @SuppressWarnings({ "cast", "unchecked" })
  public static <T, I> UpsertResponse<T, I> empty() {
    return (UpsertResponse<T, I>) EMPTY;
  }

  /**
   * Creates and returns a new response.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @param stats stats for the upsert
   * @param result the result of the upsert operation
   * @return new response
   */
  public static <T, I> UpsertResponse<T, I> response(PersisterUpsertStats stats, UpsertResult<T, I> result) {
    // Unlike empty(), every call builds a new instance.
    return new UpsertResponse<>(stats, result);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("UpsertResponse{stats=");
      builder.append(stats);
      builder.append(", result=");
      builder.append(result);
    builder.append("}");
    return builder.toString();
  }
}
