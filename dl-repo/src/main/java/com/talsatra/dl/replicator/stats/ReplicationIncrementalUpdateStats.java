package com.talsatra.dl.replicator.stats;

import javax.annotation.concurrent.Immutable;

/**
 * Stats for an incremental update operation.
 */
@Immutable
public final class ReplicationIncrementalUpdateStats {

  private final int numTxns;
  private final int numLoaded;
  private final int numUpserts;
  private final int numDeletes;

  /**
   * Snapshot of the four counters; build() may be called again after further increments, giving a
   * new instance without changing this one.
   */
  private ReplicationIncrementalUpdateStats(Builder b) {
    this.numTxns = b.numTxns;
    this.numLoaded = b.numLoaded;
    this.numUpserts = b.numUpserts;
    this.numDeletes = b.numDeletes;
  }

  /**
   * @return number of loaded transactions
   */
  public int getNumTxns() {
    return numTxns;
  }

  /**
   * @return number of loaded refs
   */
  public int getNumLoaded() {
    return numLoaded;
  }

  /**
   * @return number of upserts
   */
  public int getNumUpserts() {
    return numUpserts;
  }

  /**
   * @return number of deletes
   */
  public int getNumDeletes() {
    return numDeletes;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ReplicationIncrementalUpdateStats{");
    sb.append("numTxns=").append(numTxns);
    sb.append(", numLoaded=").append(numLoaded);
    sb.append(", numUpserts=").append(numUpserts);
    sb.append(", numDeletes=").append(numDeletes);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Create a new builder for stats.
   *
   * @return new builder for these stats
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for stats.
   */
  public static final class Builder {

    private int numTxns = 0;
    private int numLoaded = 0;
    private int numUpserts = 0;
    private int numDeletes = 0;

    /**
     * Private; only builder() creates one, with all four counters at 0.
     */
    private Builder() { }

    /**
     * Increase the current total number of transactions by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumTxns(int count) {
      // The transaction count is independent; nothing ties numTxns to numLoaded, numUpserts or
      // numDeletes.
      this.numTxns += count;
      return this;
    }

    /**
     * Increase the current total number of loaded refs by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumLoaded(int count) {
      // Counts are plain int sums with no range check, so negatives subtract and overflow wraps.
      this.numLoaded += count;
      return this;
    }

    /**
     * Increase the current total number of upserts by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumUpserts(int count) {
      this.numUpserts += count;
      return this;
    }

    /**
     * Increase the current total number of deletes by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumDeletes(int count) {
      // Deletes and upserts are separate totals; nothing requires them to add up to numLoaded.
      this.numDeletes += count;
      return this;
    }

    /**
     * @return built stats
     */
    public ReplicationIncrementalUpdateStats build() {
      return new ReplicationIncrementalUpdateStats(this);
    }
  }
}
