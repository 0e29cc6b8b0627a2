package com.talsatra.dl.replicator;

import com.talsatra.dl.repo.BulkOpResultSummary;
import com.talsatra.dl.repo.ErrorMetadata;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

/**
 * The results of a bulk upsert op.
 */
@Immutable
public final class UpsertResult<T, I>
    extends BulkOpResultSummary<TxnIdAndTypedRef<T, I>> {

  private UpsertResult(
      int numSkipped,
      int numSuccessful,
      Map<TxnIdAndTypedRef<T, I>, ErrorMetadata> failed) {
    super(numSkipped, numSuccessful, failed);
  }

  /**
   * Shared by every empty() call; holds zero counts and an empty immutable map, so the unchecked
   * cast in empty() holds for any T and I.
   */
  @SuppressWarnings("rawtypes")
  private static final UpsertResult EMPTY =
      new UpsertResult<>(0, 0, ImmutableMap.of());

  /**
   * @param <T> attribute type
   * @param <I> id type
   * @return an empty result
   */
  @SuppressWarnings("unchecked")
  public static <T, I> UpsertResult<T, I> empty() {
    return (UpsertResult<T, I>) EMPTY;
  }

  /**
   * @param <T> attribute type
   * @param <I> id type
   * @param numSuccessful number of successfully upserted typed refs
   * @return a result object with the given number of successfully upserted refs
   */
  public static <T, I> UpsertResult<T, I> successful(
      int numSuccessful) {
    return new UpsertResult<T, I>(0, numSuccessful, ImmutableMap.<TxnIdAndTypedRef<T, I>, ErrorMetadata>of());
  }

  /**
   * @param <T> attribute type
   * @param <I> id type
   * @param numSkipped number skipped typed refs
   * @param numSuccessful number of successfully upserted typed refs
   * @param failed map of refs that failed to upsert
   * @return a result object with the given results
   */
  public static <T, I> UpsertResult<T, I> result(
      int numSkipped,
      int numSuccessful,
      Map<TxnIdAndTypedRef<T, I>, ErrorMetadata> failed) {
    return new UpsertResult<T, I>(numSkipped, numSuccessful, failed);
  }

  /**
   * Builder that aggregates results.
   *
   * @param <T> attribute type
   * @param <I> id type
   */
  public static final class Builder<T, I> {
    private int numSkipped = 0;
    private int numSuccessful = 0;
    private ImmutableMap.Builder<TxnIdAndTypedRef<T, I>, ErrorMetadata> failedBuilder = ImmutableMap.builder();

    /**
     * Add the given {@link UpsertResult} to the current aggregate results.
     *
     * @param ur upsert result to add
     * @return this builder
     */
    public Builder<T, I> add(UpsertResult<T, I> ur) {
      // Counts add as ints with no check, so totals past Integer.MAX_VALUE wrap to negative.
      numSkipped += ur.numSkipped;
      numSuccessful += ur.numSuccessful;
      // If the same ref fails in two added results, build() throws IllegalArgumentException for
      // the duplicate key.
      failedBuilder.putAll(ur.failed());
      return this;
    }

    /**
     * @return aggregated upsert result
     */
    public UpsertResult<T, I> build() {
      // Can be called repeatedly; each call returns a snapshot of what has been added so far.
      Map<TxnIdAndTypedRef<T, I>, ErrorMetadata>  failed = failedBuilder.build();
      return new UpsertResult<T, I>(numSkipped, numSuccessful, failed);
    }
  }

  /**
   * @param <T> attribute type
   * @param <I> id type
   * @return new builder that aggregates results into a single UpsertResult
   */
  public static <T, I> Builder<T, I> builder() {
    return new Builder<T, I>();
  }
}
