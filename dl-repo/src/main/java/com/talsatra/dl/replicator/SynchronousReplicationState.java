/*
 * Immutable record of a source key and a transaction id for synchronous replication, with a
 * derived string id.
 */
package com.talsatra.dl.replicator;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.concurrent.Immutable;

@Immutable
public class SynchronousReplicationState {

  public static final String LOCAL_PART = "SynchronousReplicationState";

  private final String sourceKey;
  private final long replicatedTxnId;

  public SynchronousReplicationState(String sourceKey, long replicatedTxnId) {
    // A null or empty key throws IllegalArgumentException with the message sourceKey.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sourceKey), "sourceKey");
    this.sourceKey = sourceKey;
    this.replicatedTxnId = replicatedTxnId;
  }

  /**
   * Joins the key and the id with no separator; source key orders and id 42 give orders42.
   */
  public String getId() {
    return "" + this.sourceKey + this.replicatedTxnId;
  }

  public String getSourceKey() {
    return sourceKey;
  }

  public long getReplicatedTxnId() {
    return replicatedTxnId;
  }

  @Override
  public String toString() {
    return "SynchronousReplicationState[sourceKey=" + sourceKey + ", replicatedTxnId=" + replicatedTxnId + "]";
  }

}
