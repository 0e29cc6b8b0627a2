/*
 * Records one replication run. A mutable Builder captures the server id, run id and start time,
 * exposes a stopwatch for total time, and hands out one ReplicationStats.Builder per source/sink
 * pair. build() turns all of that into an immutable result. The stopwatch must be stopped before
 * build(), and per-pair stats keep the order in which their builders were first requested. Results
 * print on one line or, through multilineToString, as an indented block with nested stats.
 */
package com.talsatra.dl.replicator;

import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.core.base.MultilineToStringHelper;
import com.talsatra.dl.core.base.Stopwatch;
import com.talsatra.dl.core.base.StopwatchImpl;
import com.talsatra.dl.core.base.ToStringFunction;
import com.talsatra.dl.replicator.stats.ReplicationStats;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReplicationResult {

  private final String serverId;
  private final String id;
  private final Timestamp startTs;
  private final long totalTimeMs;

  private final ImmutableMap<SourceSinkKeyPair, ReplicationStats> stats;

  private ReplicationResult(Builder b)
  {
    this.serverId = b.serverId;
    this.id = b.id;
    this.startTs = b.startTs;

    // build() fails with IllegalStateException if the caller left the total-time stopwatch
    // running, so the recorded elapsed time is final.
    Preconditions.checkState(! b.totalTimeSw.isRunning());
    this.totalTimeMs = b.totalTimeSw.elapsedMs();

    // Each per-pair stats builder is built here; ImmutableMap keeps the LinkedHashMap's insertion
    // order, which is the order in which pairs were first requested.
    ImmutableMap.Builder<SourceSinkKeyPair, ReplicationStats> m = ImmutableMap.<SourceSinkKeyPair, ReplicationStats>builder();
    for (Map.Entry<SourceSinkKeyPair, ReplicationStats.Builder> e : b.stats.entrySet()) {
      m.put(e.getKey(), e.getValue().build());
    }
    this.stats = m.build();
  }

  public String getServerId() {
    return serverId;
  }

  public String getId() {
    return id;
  }

  public Timestamp getStartTs() {
    return startTs;
  }

  public long getTotalTimeMs() {
    return totalTimeMs;
  }

  public ImmutableMap<SourceSinkKeyPair, ReplicationStats> getStats() {
    return stats;
  }

  /**
   * Looks up stats for one pair and returns null when that pair was never requested. The key
   * constructor throws IllegalArgumentException for a null or empty key.
   */
  public ReplicationStats getStats(String sourceKey, String sinkKey) {
    return stats.get(new SourceSinkKeyPair(sourceKey, sinkKey));
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ReplicationResult{");
    sb.append("serverId=").append(this.serverId);
    sb.append(", id=").append(this.id);
    sb.append(", startTs=").append(this.startTs);
    sb.append(", totalTimeMs=").append(this.totalTimeMs);
    sb.append(", stats=").append(this.stats);
    sb.append("}");
    return sb.toString();
  }

  public String toStringMultiline() {
    return multilineToString(0).apply(this);
  }

  public static ToStringFunction<ReplicationResult> multilineToString(int indent) {
    return new MultilineToStringFunction(indent);
  }

  private static class MultilineToStringFunction extends ToStringFunction<ReplicationResult> {
    private final int indent;
    public MultilineToStringFunction(int indent) {
      this.indent = indent;
    }
    @Override
    public String doToString(ReplicationResult r) {
      MultilineToStringHelper h = MultilineToStringHelper.of(r, indent)
          .add("serverId", r.serverId)
          .add("id", r.id)
          .add("startTs", r.startTs)
          .add("totalTimeMs", r.totalTimeMs)
          ;

      // Stats sit two indent steps deeper than the indent this function was given; with indent 0
      // and an increment of 2 they start at column 4.
      final int statsIndent = indent + h.getIndentIncrement()*2;
      h.add("stats", r.stats.values(), ReplicationStats.multilineToString(statsIndent));

      return h.toString();
    }
  }

  public static Builder builder(String serverId, String id) {
    return new Builder(serverId, id);
  }

  public static final class Builder {
    private final String id;
    private final String serverId;

    private final Timestamp startTs;
    private final Stopwatch totalTimeSw;

    private final Map<SourceSinkKeyPair, ReplicationStats.Builder> stats;

    private Builder(String serverId, String id) {
      // Both ids must be non-null and non-empty, or IllegalArgumentException is thrown.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(serverId));
      this.serverId = serverId;

      Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
      this.id = id;

      final Clock clock = ClockSystemImpl.INSTANCE;
      final Ticker ticker = Ticker.systemTicker();

      // ensure start time is creation time, not time on first start of stopwatch
      this.startTs = clock.nowTs();
      // Created unstarted. The caller starts and stops it through totalTimeSw(), and must stop it
      // before build().
      this.totalTimeSw = StopwatchImpl.createUnstarted(ticker);

      this.stats = new LinkedHashMap<>();
    }

    public Stopwatch totalTimeSw() {
      return totalTimeSw;
    }

    /**
     * Returns the existing builder for this pair, or creates and registers one, so repeated calls
     * with the same keys add to a single stats entry.
     */
    public ReplicationStats.Builder statsBuilder(String sourceKey, String sinkKey) {
      final SourceSinkKeyPair keyPair = new SourceSinkKeyPair(sourceKey, sinkKey);
      ReplicationStats.Builder sb = stats.get(keyPair);
      if (sb == null) {
        sb = ReplicationStats.builder(keyPair);
        stats.put(keyPair, sb);
      }
      return sb;
    }

    public ReplicationResult build()
    {
      return new ReplicationResult(this);
    }
  }

}
