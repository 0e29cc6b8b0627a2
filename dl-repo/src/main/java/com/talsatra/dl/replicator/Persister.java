package com.talsatra.dl.replicator;

import java.util.List;
import java.util.Set;

/**
 * Persists a sequence of entities.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public interface Persister<T, V, I> {

  /**
   * @param type
   * @return true if this persister can persist entities of the provided type, or false otherwise
   */
  boolean supports(Object type);

  /**
   * Deletes all data for the given type. This is generally used in tandem with full replications to
   * guarantee a clean replica prior to reloading all data at a source into the sink.
   *
   * @param types       set of type classes that need to be deleted, each type class is guaranteed
   *                    to satisfy the {@link #supports(Object)} method call.
   * @param replication process doing the delete
   */
  void deleteDataOfType(Set<T> types, ReplicationAction replication);

  /**
   * Delete data.
   *
   * @param ids         each ref is guaranteed to refer to supported type
   * @param replication
   */
  void delete(List<TxnIdAndTypedRef<T, I>> ids, ReplicationAction replication);

  /**
   * Persists the provided entities. Whether a call to this method succeeds or fails, the state of this
   * {@link Persister} must be such that a replication can be successfully resumed assuming the same
   * set of entities is provided in exactly the same order. In other words, this method must be
   * idempotent.
   *
   * @param values      each value is guaranteed to be of a supported type
   * @param replication replication process doing insertion
   * @return metadata related to the persisting operation.
   */
  UpsertResponse<T, I> upsert(List<TxnIdAndValue<V>> values, ReplicationAction replication);

  /**
   * Like {@link #upsert(List, ReplicationAction)} but allows for the internal operations involved
   * with persisting the entity to be performed asynchronously.
   *
   * @param values      each value is guaranteed to be of a supported type
   * @param replication replication process doing insertion
   * @return metadata related to the persisting operation, with references to any associated Futures
   * used to complete the persisting operation.
   */
  UpsertAsyncResponse<T, I> upsertAsync(List<TxnIdAndValue<V>> values, ReplicationAction replication);

}
