package com.talsatra.dl.replicator.stats;

import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.core.base.MultilineToStringHelper;
import com.talsatra.dl.core.base.Stopwatch;
import com.talsatra.dl.core.base.StopwatchImpl;
import com.talsatra.dl.core.base.ToStringFunction;
import com.talsatra.dl.replicator.ReplicationAction;
import com.talsatra.dl.replicator.SourceSinkKeyPair;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import java.sql.Timestamp;
import java.util.Objects;

/**
 * Stats for a replication.
 */
public final class ReplicationStats {

  private final SourceSinkKeyPair sourceSinkKeyPair;
  private final Timestamp startTs;
  private final Optional<ReplicationAction> actionTaken;
  private final long  totalTimeMs;
  private final long  deleteTimeMs;
  private final long  loadTimeMs;
  private final long  upsertPrepareTimeMs;
  private final long  upsertPersistTimeMs;
  private final Optional<ReplicationBulkLoadStats> bulkLoadStats;
  private final Optional<ReplicationIncrementalUpdateStats> incrementalUpdateStats;

  /**
   * Exactly the stats for the action taken are present: BULK_LOAD gives only bulkLoadStats,
   * INCREMENTAL_UPDATE only incrementalUpdateStats, and no action gives neither.
   */
  private ReplicationStats(Builder b) {
    // Not null-checked here because builder(...) already rejects a null pair.
    this.sourceSinkKeyPair = b.sourceSinkKeyPair;
    this.startTs = Objects.requireNonNull(b.startTs);
    this.actionTaken = Objects.requireNonNull(b.actionTaken);
    this.totalTimeMs = b.totalTimeMs;
    this.deleteTimeMs = b.deleteTimeMs;
    this.loadTimeMs = b.loadTimeMs;
    this.upsertPrepareTimeMs = b.upsertPrepareTimeMs;
    this.upsertPersistTimeMs = b.upsertPersistTimeMs;

    if (actionTaken.isPresent()) {
      switch (actionTaken.get()) {
        case BULK_LOAD:
          // The other action's builder must be null. It stays set if actionTaken(...) was called
          // with both actions and no noActionTaken() in between, and then this check throws.
          Preconditions.checkState(b.incrementalUpdateStats == null);
          // Non-null because actionTaken(BULK_LOAD) created the builder; building copies its
          // counts now.
          this.bulkLoadStats = Optional.of(b.bulkLoadStats.build());
          this.incrementalUpdateStats = Optional.absent();
          break;
        case INCREMENTAL_UPDATE:
          Preconditions.checkState(b.bulkLoadStats == null);
          this.bulkLoadStats = Optional.absent();
          this.incrementalUpdateStats = Optional.of(b.incrementalUpdateStats.build());
          break;
        default:
          // Reached for any other ReplicationAction, since actionTaken(...) creates no stats
          // builder for it.
          throw new IllegalStateException(actionTaken.get().toString());
      }
    } else {
      // With no action, leftover action-specific builders are rejected; noActionTaken() clears
      // them.
      Preconditions.checkState(b.bulkLoadStats == null);
      Preconditions.checkState(b.incrementalUpdateStats == null);
      this.bulkLoadStats = Optional.absent();
      this.incrementalUpdateStats = Optional.absent();
    }
  }

  /**
   * @return source and sink keys
   */
  public SourceSinkKeyPair getSourceSinkKeyPair() {
    return sourceSinkKeyPair;
  }

  /**
   * @return start timestamp for replication
   */
  public Timestamp getStartTs() {
    return startTs;
  }

  /**
   * @return action taken; may be absent if no action was selected
   */
  public Optional<ReplicationAction> getActionTaken() {
    return actionTaken;
  }

  /**
   * @return total amount of time spent replicating
   */
  public long getTotalTimeMs() {
    return totalTimeMs;
  }

  /**
   * @return time spent deleting typed refs
   */
  public long getDeleteTimeMs() {
    return deleteTimeMs;
  }

  /**
   * @return time spent loading refs from source
   */
  public long getLoadTimeMs() {
    return loadTimeMs;
  }

  /**
   * @return total amount of time spend preparing refs to upsert to sink
   */
  public long getUpsertPrepareTimeMs() {
    return upsertPrepareTimeMs;
  }

  /**
   * @return total amount of time spend persisting refs to sink
   */
  public long getUpsertPersistTimeMs() {
    return upsertPersistTimeMs;
  }

  /**
   * @return stats specific to bulk load actions; only if {@link #getActionTaken()} is {@link ReplicationAction#BULK_LOAD}
   */
  public Optional<ReplicationBulkLoadStats> getBulkLoadStats() {
    return bulkLoadStats;
  }

  /**
   * @return stats specific to incremental update actions; only if {@link #getActionTaken()} is {@link ReplicationAction#INCREMENTAL_UPDATE}
   */
  public Optional<ReplicationIncrementalUpdateStats> getIncrementalUpdateStats() {
    return incrementalUpdateStats;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ReplicationStats{")
    .append(sourceSinkKeyPair)
    .append(", startTs=")
    .append(startTs)
    .append(", actionTaken=")
    .append(actionTaken.isPresent() ? actionTaken.get() : "NONE")
    .append(", totalTimeMs=")
    .append(totalTimeMs)
    .append(", deleteTimeMs=")
    .append(deleteTimeMs)
    .append(", loadTimeMs=")
    .append(loadTimeMs)
    .append(", upsertPrepareTimeMs=")
    .append(upsertPrepareTimeMs)
    .append(", upsertPersistTimeMs=")
    .append(upsertPersistTimeMs);

    // get() cannot fail here, because the constructor makes the matching stats present for each
    // action it accepts.
    if (actionTaken.isPresent()) {
      switch (actionTaken.get()) {
        case BULK_LOAD:
          sb.append(", ").append(bulkLoadStats.get());
          break;
        case INCREMENTAL_UPDATE:
          sb.append(", ").append(incrementalUpdateStats.get());
          break;
      }
    }

    sb.append("}");
    return sb.toString();
  }

  /**
   * Returns a multi-line string representation.
   *
   * @return a multi-line string representation
   */
  public String toStringMultiline() {
    // Uses indent level 0; multilineToString(int) takes other levels.
    return multilineToString(0).apply(this);
  }

  /**
   * Returns a string representation function using the provided indentation.
   *
   * @param indent indentation level
   * @return a string representation function using the provided indentation.
   */
  public static ToStringFunction<ReplicationStats> multilineToString(int indent) {
    // Returns a new function on each call, bound to the given indent.
    return new MultilineToStringFunction(indent);
  }

  private static class MultilineToStringFunction extends ToStringFunction<ReplicationStats> {

    private final int indent;

    public MultilineToStringFunction(int indent) {
      this.indent = indent;
    }

    @Override
    public String doToString(final ReplicationStats s) {
      MultilineToStringHelper h = MultilineToStringHelper.of(s, indent)
                                                         .add(s.sourceSinkKeyPair.toString())
                                                         .add("startTs", s.startTs)
                                                         .add("actionTaken", s.actionTaken.isPresent() ? s.actionTaken.get() : "NONE")
                                                         .add("totalTimeMs", s.totalTimeMs)
                                                         .add("deleteTimeMs", s.deleteTimeMs)
                                                         .add("loadTimeMs", s.loadTimeMs)
                                                         .add("upsertPrepareTimeMs", s.upsertPrepareTimeMs)
                                                         .add("upsertPersistTimeMs", s.upsertPersistTimeMs);
      // Mirrors toString(): only the stats for the action taken are added.
      if (s.actionTaken.isPresent()) {
        switch (s.actionTaken.get()) {
          case BULK_LOAD:
            h.add(s.bulkLoadStats.get().toString());
            break;
          case INCREMENTAL_UPDATE:
            h.add(s.incrementalUpdateStats.get().toString());
            break;
        }
      }

      return h.toString();
    }
  }

  /**
   * @param sourceSinkKeyPair keys for source and sink
   * @return new builder for this stats
   */
  public static Builder builder(SourceSinkKeyPair sourceSinkKeyPair) {
    return new Builder(sourceSinkKeyPair);
  }

  /**
   * Builder for these stats.
   */
  public static final class Builder {

    private final SourceSinkKeyPair sourceSinkKeyPair;
    private final Timestamp startTs;
    private Optional<ReplicationAction> actionTaken;
    private final Stopwatch totalTimeSw;
    private final Stopwatch deleteTimeSw;
    private final Stopwatch loadTimeSw;
    private final Stopwatch upsertPrepareTimeSw;
    private final Stopwatch upsertPersistTimeSw;

    private long  totalTimeMs          = 0L;
    private long  deleteTimeMs         = 0L;
    private long  loadTimeMs           = 0L;
    private long  upsertPrepareTimeMs  = 0L;
    private long  upsertPersistTimeMs  = 0L;

    private ReplicationBulkLoadStats.Builder bulkLoadStats;
    private ReplicationIncrementalUpdateStats.Builder incrementalUpdateStats;

    private Builder(SourceSinkKeyPair sourceSinkKeyPair) {
      // startTs is taken when the builder is created, not when totalTimeSw starts, so it can
      // precede the timed work.
      Clock clock = ClockSystemImpl.INSTANCE;
      Ticker ticker = Ticker.systemTicker();
      this.sourceSinkKeyPair = Objects.requireNonNull(sourceSinkKeyPair);
      this.startTs = clock.nowTs();
      this.actionTaken = Optional.absent();
      this.totalTimeSw = StopwatchImpl.createUnstarted(ticker);
      this.deleteTimeSw = StopwatchImpl.createUnstarted(ticker);
      this.loadTimeSw = StopwatchImpl.createUnstarted(ticker);
      this.upsertPrepareTimeSw = StopwatchImpl.createUnstarted(ticker);
      this.upsertPersistTimeSw = StopwatchImpl.createUnstarted(ticker);
    }

    /**
     * @return action taken for replication
     */
    public Optional<ReplicationAction> getActionTaken() {
      return actionTaken;
    }

    /**
     * @return this builder with cleared action and stats
     */
    public Builder noActionTaken() {
      // Clears both stats builders, so counts recorded under a previous action are dropped and a
      // later build() passes the constructor's checks.
      this.actionTaken = Optional.absent();
      this.bulkLoadStats = null;
      this.incrementalUpdateStats = null;
      return this;
    }

    /**
     * @param actionTaken action taken for replication
     * @return this builder with new action taken
     */
    public Builder actionTaken(ReplicationAction actionTaken) {
      this.actionTaken = Optional.of(actionTaken);

      // Calling this again for the same action replaces its builder and discards the counts
      // recorded so far. Actions other than these two get no builder.
      switch (actionTaken) {
        case BULK_LOAD:
          this.bulkLoadStats = ReplicationBulkLoadStats.builder();
          break;
        case INCREMENTAL_UPDATE:
          this.incrementalUpdateStats = ReplicationIncrementalUpdateStats.builder();
          break;
      }

      return this;
    }

    /**
     * @return stopwatch for measuring total time for replication
     */
    public Stopwatch totalTimeSw() {
      return totalTimeSw;
    }

    /**
     * @return stopwatch for measuring time spent deleting refs
     */
    public Stopwatch deleteTimeSw() {
      return deleteTimeSw;
    }

    /**
     * @return stopwatch for measuring time spent loading refs from source
     */
    public Stopwatch loadTimeSw() {
      return loadTimeSw;
    }

    /**
     * @return stopwatch for measuring total time spent preparing upserts for persisting to sink
     */
    public Stopwatch upsertPrepareTimeSw() {
      return upsertPrepareTimeSw;
    }

    /**
     * @return stopwatch for measuring total time spent persisting upserts to sink
     */
    public Stopwatch upsertPersistTimeSw() {
      return upsertPersistTimeSw;
    }

    /**
     * @param timeMs time spent preparing upserts in millis
     * @return this builder with added time
     */
    public Builder addUpsertPrepareTimeMs(long timeMs) {
      // Added to the prepare stopwatch's elapsed time at build(): e.g. 120 ms added here plus 30
      // ms on the stopwatch gives an upsertPrepareTimeMs of 150.
      this.upsertPrepareTimeMs += timeMs;
      return this;
    }

    /**
     * @param timeMs time spent persisting upserts in millis
     * @return this builder with added time
     */
    public Builder addUpsertPersistTimeMs(long timeMs) {
      this.upsertPersistTimeMs += timeMs;
      return this;
    }

    /**
     * @return builder for stats associated with a bulk load; only appropriate if {@link #getActionTaken()} is {@link ReplicationAction#BULK_LOAD}
     */
    public ReplicationBulkLoadStats.Builder bulkLoadStats() {
      // Throws IllegalStateException when no action is set (absent Optional) or a different action
      // is set.
      Preconditions.checkState(actionTaken.get() == ReplicationAction.BULK_LOAD);
      return bulkLoadStats;
    }

    /**
     * @return builder for stats associated with a incremental update; only appropriate if {@link #getActionTaken()} is {@link ReplicationAction#INCREMENTAL_UPDATE}
     */
    public ReplicationIncrementalUpdateStats.Builder incrementalUpdateStats() {
      // Same rule as bulkLoadStats(), for INCREMENTAL_UPDATE.
      Preconditions.checkState(actionTaken.get() == ReplicationAction.INCREMENTAL_UPDATE);
      return incrementalUpdateStats;
    }

    /**
     * @return built stats
     */
    public ReplicationStats build() {
      // Every stopwatch must be stopped first; a running one throws IllegalStateException.
      Preconditions.checkState(!totalTimeSw.isRunning());
      Preconditions.checkState(!deleteTimeSw.isRunning());
      Preconditions.checkState(!loadTimeSw.isRunning());
      Preconditions.checkState(!upsertPrepareTimeSw.isRunning());
      Preconditions.checkState(!upsertPersistTimeSw.isRunning());

      // Elapsed stopwatch time is moved into the accumulated totals, so direct adds and stopwatch
      // timing combine into one figure, and a second build() counts it once.
      totalTimeMs += totalTimeSw.elapsedMs();
      deleteTimeMs += deleteTimeSw.elapsedMs();
      loadTimeMs += loadTimeSw.elapsedMs();
      upsertPrepareTimeMs += upsertPrepareTimeSw.elapsedMs();
      upsertPersistTimeMs += upsertPersistTimeSw.elapsedMs();
      totalTimeSw.reset();
      deleteTimeSw.reset();
      loadTimeSw.reset();
      upsertPrepareTimeSw.reset();
      upsertPersistTimeSw.reset();

      return new ReplicationStats(this);
    }
  }
}
