package com.talsatra.dl.replicator;

import com.talsatra.dl.replicator.stats.PersisterUpsertStats;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

/**
 * A response from an asynchronous upsert.
 */
public final class UpsertAsyncResponse<T, I> {

  /**
   * the stats for the upsert
   */
  public final PersisterUpsertStats stats;

  /**
   * the result of the upserts; each item represents an upserted typed ref
   */
  public final ListenableFuture<UpsertResult<T, I>> result;

  private UpsertAsyncResponse(PersisterUpsertStats stats, ListenableFuture<UpsertResult<T, I>> result) {
    this.stats = Objects.requireNonNull(stats);
    this.result = Objects.requireNonNull(result);
  }

  /**
   * Shared by every empty() call; its future is already complete with an empty result, and its
   * stats come from noUpserts().
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final UpsertAsyncResponse EMPTY =
      new UpsertAsyncResponse<>(PersisterUpsertStats.noUpserts(), Futures.immediateFuture(UpsertResult.empty()));

  /**
   * Returns an empty response.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @return an empty response
   */
  @SuppressWarnings({ "cast", "unchecked" })
  public static <T, I> UpsertAsyncResponse<T, I> empty() {
    return (UpsertAsyncResponse<T, I>) EMPTY;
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
  public static <T, I> UpsertAsyncResponse<T, I>
      response(PersisterUpsertStats stats, ListenableFuture<UpsertResult<T, I>> result) {
    return new UpsertAsyncResponse<>(stats, result);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("UpsertAsyncResponse{stats=");
      builder.append(stats);
      builder.append(", result=");
      // Appends the future's own toString; it does not wait for the result.
      builder.append(result);
    builder.append("}");
    return builder.toString();
  }
}
