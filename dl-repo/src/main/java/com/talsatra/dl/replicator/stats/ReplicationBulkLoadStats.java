package com.talsatra.dl.replicator.stats;

import javax.annotation.concurrent.Immutable;

/**
 * Stats for a bulk load operation.
 */
@Immutable
public final class ReplicationBulkLoadStats {

  private final int numLoaded;
  private final int numUpserts;

  /**
   * Copies the counts at build time; later increments on the builder do not reach an instance that
   * is already built.
   */
  private ReplicationBulkLoadStats(Builder b) {
    this.numLoaded = b.numLoaded;
    this.numUpserts = b.numUpserts;
  }

  /**
   * @return number of refs loaded from source
   */
  public int getNumLoaded() {
    return numLoaded;
  }

  /**
   * @return number of refs upserted to sink
   */
  public int getNumUpserts() {
    return numUpserts;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ReplicationBulkLoadStats{");
    sb.append("numLoaded=").append(numLoaded);
    sb.append(", numUpserts=").append(numUpserts);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Create a new builder for this stats.
   *
   * @return new builder for this stats
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for these stats.
   */
  public static final class Builder {

    private int numLoaded = 0;
    private int numUpserts = 0;

    /**
     * Private; instances come only from builder(), with both counts starting at 0.
     */
    private Builder() { }

    /**
     * Increase the current total number of loaded refs by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumLoaded(int count) {
      // No range check: negative counts subtract, and int totals past Integer.MAX_VALUE wrap.
      this.numLoaded += count;
      return this;
    }

    /**
     * Increase the current total number of upserts by the given count
     * @param count count to add
     * @return this builder
     */
    public Builder incrementNumUpserts(int count) {
      // Counted separately from numLoaded; nothing keeps upserts at or below the number of loaded
      // refs.
      this.numUpserts += count;
      return this;
    }

    /**
     * @return built stats
     */
    public ReplicationBulkLoadStats build() {
      return new ReplicationBulkLoadStats(this);
    }
  }
}
