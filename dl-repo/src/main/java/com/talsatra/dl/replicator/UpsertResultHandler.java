package com.talsatra.dl.replicator;

/**
 * Handler invoked as {@link UpsertResult} results are produced.
 */
public interface UpsertResultHandler<T, I> {

  /**
   * Handle the given individual result.
   *
   * @param id replication id associated with upsert batch
   * @param source replication source
   * @param sink replication sink
   * @param result result from persister for a single batch of upserts
   */
  void handleIndividualResult(
      String id,
      Source source,
      Sink sink,
      UpsertResult<T, I> result);

  /**
   * Handle the overall result of an upsert.
   *
   * @param id replication id associated with upsert batch
   * @param source replication source
   * @param sink replication sink
   * @param result overall result for a batch of upserts
   */
  void handleOverallResult(
      String id,
      Source source,
      Sink sink,
      UpsertResult<T, I> result);
}
