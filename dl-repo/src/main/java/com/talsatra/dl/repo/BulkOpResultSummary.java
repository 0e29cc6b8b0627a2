package com.talsatra.dl.repo;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

/**
 * Counts of the skipped and successful items of a bulk operation, and the failed items with
 * their errors.
 *
 * @param <K> key of a failed item
 */
@Immutable
public abstract class BulkOpResultSummary<K> {

  protected final int numSkipped;
  protected final int numSuccessful;
  private final ImmutableMap<K, ErrorMetadata> failed;

  protected BulkOpResultSummary(int numSkipped, int numSuccessful, Map<K, ErrorMetadata> failed) {
    this.numSkipped = numSkipped;
    this.numSuccessful = numSuccessful;
    this.failed = ImmutableMap.copyOf(failed);
  }

  public int getNumSkipped() {
    return numSkipped;
  }

  public int getNumSuccessful() {
    return numSuccessful;
  }

  public Map<K, ErrorMetadata> failed() {
    return failed;
  }
}
