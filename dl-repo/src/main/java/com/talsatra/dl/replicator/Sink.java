/*
 * Contract for a replication target identified by a key. It tracks a ReplicationState per source
 * key, with lock, unlock and heartbeat calls that each return a state. It also records synchronous
 * replication transaction ids per source, brackets runs with prepare and complete for a
 * ReplicationAction, and holds the persisters that write the data.
 */
package com.talsatra.dl.replicator;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Sink {

  String getKey();

  // * Replication State

  ReplicationState lockForReplication(String sourceKey, String serverId, long maxMillisSinceHeartbeat) throws ReplicationInProgressException;

  ReplicationState unlockForReplication(ReplicationState state);

  ReplicationState replicationHeartbeat(ReplicationState state);

  ReplicationState getReplicationState(String sourceKey);

  ImmutableMap<String, Optional<Timestamp>> getUpToDateAsOf(Set<String> sourceKeys);

  /**
   * Gives a single optional result for the whole set, unlike getUpToDateAsOf, which gives one
   * optional per source key.
   */
  Optional<Timestamp> getOldestUpToDateAsOf(Set<String> sourceKeys);

  ImmutableMap<String, Optional<ReplicationAction>> getCurrentReplicationAction(Set<String> sourceKeys);

  // * Synchronous Replications

  void appendSynchronousReplicationTxnIds(Map<String, Set<Long>> txnIdsByKey);

  ImmutableList<Long> getSynchronousReplicationTxnIds(String sourceKey, long from);

  public void prepare(ReplicationAction action);

  public void complete(ReplicationAction action);

  public void deleteAll();

  /**
   * See Replicators.getPersistersForType
   *
   * @return All persisters configured for this sink
   */
  List<Persister<Object, Object, Object>> getPersisters();

  void registerPersisters(List<Persister<Object, Object, Object>> persisters);

}
