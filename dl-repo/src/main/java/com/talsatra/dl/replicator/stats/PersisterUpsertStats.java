package com.talsatra.dl.replicator.stats;

import com.talsatra.dl.core.base.Stopwatch;
import com.talsatra.dl.core.base.StopwatchImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.concurrent.Immutable;

/**
 * Stats for an upsert operation.
 */
@Immutable
public final class PersisterUpsertStats {

  private final int numUpserts;
  private final long prepareTimeMs;
  private final long persistTimeMs;

  private PersisterUpsertStats(Builder b) {
    this.numUpserts = b.numUpserts;
    // Both stopwatches must be stopped before build(); a running one throws IllegalStateException,
    // since its elapsed time would still be changing.
    Preconditions.checkState(!b.prepareTimeSw.isRunning());
    Preconditions.checkState(!b.persistTimeSw.isRunning());
    // Times are read once here, so starting the builder's stopwatches again later does not change
    // this instance.
    this.prepareTimeMs = b.prepareTimeSw.elapsedMs();
    this.persistTimeMs = b.persistTimeSw.elapsedMs();
  }

  /**
   * @return number upserts successfully executed
   */
  public int getNumUpserts() {
    return numUpserts;
  }

  /**
   * @return amount of time spent preparing upserts
   */
  public long getPrepareTimeMs() {
    return prepareTimeMs;
  }

  /**
   * @return amount of time spent persisting the upserts to the Sink
   */
  public long getPersistTimeMs() {
    return persistTimeMs;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PersisterUpsertStats{");
    sb.append("numUpserts=").append(numUpserts);
    sb.append(", prepareTimeMs=").append(prepareTimeMs);
    sb.append(", persistTimeMs=").append(persistTimeMs);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Create a non-builder instance for when no upserts had to be performed (e.g. because no changes needed to be replicated).
   *
   * @return instance representing no upserts
   */
  public static PersisterUpsertStats noUpserts() {
    // Never starts either stopwatch, so the stopped-state checks pass; numUpserts is 0.
    return builder().build();
  }

  /**
   * @return new builder for stats
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for stats.
   */
  public static final class Builder {

    private int numUpserts = 0;
    private Stopwatch prepareTimeSw;
    private Stopwatch persistTimeSw;

    private Builder() {
      // Both stopwatches share the system ticker and begin unstarted; callers start and stop them
      // through prepareTimeSw() and persistTimeSw().
      Ticker ticker = Ticker.systemTicker();
      prepareTimeSw = StopwatchImpl.createUnstarted(ticker);
      persistTimeSw = StopwatchImpl.createUnstarted(ticker);
    }

    /**
     * Increase the current total number upserts
     * @param count number upserted
     * @return this builder
     */
    public Builder incrementNumUpserts(int count) {
      // Adds as an int with no check, so a negative count lowers the total.
      this.numUpserts += count;
      return this;
    }

    /**
     * @return stopwatch for upsert prepares
     */
    public Stopwatch prepareTimeSw() {
      return prepareTimeSw;
    }

    /**
     * @return stopwatch for persisting upserts
     */
    public Stopwatch persistTimeSw() {
      return persistTimeSw;
    }

    /**
     * @return built stats
     */
    public PersisterUpsertStats build() {
      return new PersisterUpsertStats(this);
    }
  }
}
