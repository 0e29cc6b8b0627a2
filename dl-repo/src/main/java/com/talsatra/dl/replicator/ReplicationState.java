/*
 * Snapshot of one source's replication progress at a sink. It holds the sequence number and
 * primary term, the time data is up to date as of, and the latest replicated transaction id. It
 * also records which server, if any, holds the replication and when that server last sent a
 * heartbeat. Instances are built directly or through Builder, which can start from an existing
 * state so only a few fields change. equals is not overridden, so value comparison goes through
 * equalDataCheck(), which checks all seven fields.
 */
package com.talsatra.dl.replicator;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.sql.Timestamp;

public class ReplicationState implements Cloneable {

  /**
   * Used as the prefix of toString output.
   */
  public static final String LOCAL_PART = "ReplicationState";

  private final String sourceKey;
  private final long seqNo;
  private final long primaryTerm;

  private final Timestamp upToDateAsOf;
  private final Long latestReplicatedTxnId;
  private final String replicatingServer;
  private final Timestamp replicatingServerHeartbeat;

  /**
   * Only sourceKey is checked (non-null and non-empty, else IllegalArgumentException); the
   * nullable fields and both numbers are stored as given.
   */
  public ReplicationState(String sourceKey, long seqNo, long primaryTerm, Timestamp upToDateAsOf, Long latestReplicatedTxnId, String replicatingServer, Timestamp replicatingServerHeartbeat) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sourceKey), "sourceKey");
    this.sourceKey = sourceKey;
    this.seqNo = seqNo;
    this.primaryTerm = primaryTerm;
    this.upToDateAsOf = upToDateAsOf;
    this.latestReplicatedTxnId = latestReplicatedTxnId;
    this.replicatingServer = replicatingServer;
    this.replicatingServerHeartbeat = replicatingServerHeartbeat;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies every field of s so callers can change only some; for example,
   * builder(s).replicatingServer(null).build() gives the same state with isReplicationInProgress()
   * false.
   */
  public static Builder builder(ReplicationState s) {
    return new Builder(s);
  }

  public static final class Builder {
    private String sourceKey;
    /**
     * On a fresh Builder, seqNo and primaryTerm default to 0 because they are primitive fields.
     */
    long seqNo;
    long primaryTerm;
    private Timestamp upToDateAsOf;
    private Long latestReplicatedTxnId;
    private String replicatingServer;
    private Timestamp replicatingServerHeartbeat;

    private Builder() {}

    private Builder(ReplicationState s) {
      this.sourceKey = s.sourceKey;
      this.seqNo = s.seqNo;
      this.primaryTerm = s.primaryTerm;
      this.upToDateAsOf = s.upToDateAsOf;
      this.latestReplicatedTxnId = s.latestReplicatedTxnId;
      this.replicatingServer = s.replicatingServer;
      this.replicatingServerHeartbeat = s.replicatingServerHeartbeat;
    }

    public Builder sourceKey(String sourceKey) { this.sourceKey = sourceKey; return this; }
    public Builder seqNo(long seqNo) { this.seqNo = seqNo; return this; }
    public Builder primaryTerm(long primaryTerm) { this.primaryTerm = primaryTerm; return this; }
    public Builder upToDateAsOf(Timestamp upToDateAsOf) { this.upToDateAsOf = upToDateAsOf; return this; }
    public Builder latestReplicatedTxnId(Long latestReplicatedTxnId) { this.latestReplicatedTxnId = latestReplicatedTxnId; return this; }
    public Builder replicatingServer(String replicatingServer) { this.replicatingServer = replicatingServer; return this; }
    public Builder replicatingServerHeartbeat(Timestamp replicatingServerHeartbeat) { this.replicatingServerHeartbeat = replicatingServerHeartbeat; return this; }

    /**
     * Goes through the constructor, so a Builder from builder() with no sourceKey set fails here
     * with IllegalArgumentException.
     */
    public ReplicationState build() {
      return new ReplicationState(sourceKey, seqNo, primaryTerm, upToDateAsOf, latestReplicatedTxnId, replicatingServer, replicatingServerHeartbeat);
    }
  }

  @Override
  public ReplicationState clone() {
    return new ReplicationState(sourceKey, seqNo, primaryTerm, upToDateAsOf, latestReplicatedTxnId, replicatingServer, replicatingServerHeartbeat);
  }

  public String getSourceKey() {
    return sourceKey;
  }

  public long getSeqNo() {
    return seqNo;
  }

  public long getPrimaryTerm() {
    return primaryTerm;
  }

  public Timestamp getUpToDateAsOf() {
    return upToDateAsOf;
  }

  public Long getLatestReplicatedTxnId() {
    return latestReplicatedTxnId;
  }

  /**
   * True exactly when replicatingServer is non-null; the heartbeat is not consulted.
   */
  public boolean isReplicationInProgress() {
    return replicatingServer != null;
  }

  public String getReplicatingServer() {
    return replicatingServer;
  }

  public Timestamp getReplicatingServerHeartbeat() {
    return replicatingServerHeartbeat;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(LOCAL_PART).append("[");
    sb.append("sourceKey=").append(this.sourceKey);
    sb.append(", seqNo=").append(this.seqNo);
    sb.append(", primaryTerm=").append(this.primaryTerm);
    sb.append(", upToDateAsOf=").append(this.upToDateAsOf);
    // Epoch milliseconds follow each non-null timestamp in parentheses. Server and heartbeat are
    // left out entirely when null.
    if (this.upToDateAsOf != null) {
      sb.append(" (").append(this.upToDateAsOf.getTime()).append(")");
    }
    sb.append(", latestReplicatedTxnId=").append(this.latestReplicatedTxnId);
    if (this.replicatingServer != null) {
      sb.append(", replicatingServer=").append(this.replicatingServer);
    }
    if (this.replicatingServerHeartbeat != null) {
      sb.append(", replicatingServerHeartbeat=").append(this.replicatingServerHeartbeat);
      sb.append(" (").append(this.replicatingServerHeartbeat.getTime()).append(")");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Value equivalence over all seven fields with null-tolerant comparison; doHash mixes the same
   * fields, so equivalent states hash alike.
   */
  private static class ReplicationStateEqualDataCheckInstance extends Equivalence<ReplicationState> {

    @Override
    protected boolean doEquivalent(ReplicationState lhs, ReplicationState rhs) {
      return (
          Objects.equal(lhs.sourceKey, rhs.sourceKey)
          && lhs.seqNo == rhs.seqNo
          && lhs.primaryTerm == rhs.primaryTerm
          && Objects.equal(lhs.upToDateAsOf, rhs.upToDateAsOf)
          && Objects.equal(lhs.latestReplicatedTxnId, rhs.latestReplicatedTxnId)
          && Objects.equal(lhs.replicatingServer, rhs.replicatingServer)
          && Objects.equal(lhs.replicatingServerHeartbeat, rhs.replicatingServerHeartbeat)
          );
    }

    @Override
    protected int doHash(ReplicationState t) {
      return Objects.hashCode(t.sourceKey, t.seqNo, t.primaryTerm, t.upToDateAsOf, t.latestReplicatedTxnId, t.replicatingServer, t.replicatingServerHeartbeat);
    }
  };

  private static final ReplicationStateEqualDataCheckInstance EQUAL_DATA_CHECK = new ReplicationStateEqualDataCheckInstance();

  /**
   * Returns one shared instance; for example, equalDataCheck().equivalent(a, a.clone()) is true
   * while a.equals(a.clone()) is false.
   */
  public static Equivalence<ReplicationState> equalDataCheck() {
    return EQUAL_DATA_CHECK;
  }

}
