package com.talsatra.dl.repo;

import com.talsatra.dl.query.Criteria;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

/**
 * <pre>
 * A Repo is a named store of data. Data is generally stored in a model consisting of Entities, which correspond to
 * Java model types, and Relationships between Entities, which represent Java references between objects. Qualia
 * supports AppGraph-style graph queries but also raw queries of Entities.
 *
 * Deduplication must happen upstream of qualia, except with versioning and generated keys.
 * </pre>
 *
 * @param <T> The type used by qualia to reference declared application classes. Qualia does not require
 * application types to implement or extend anything. For example, T could be String if String corresponds to a class
 * name.
 * @param <V> type of value stored
 */
public interface Repo<T,V,I> {
  String getName();

  RepoMetadata getRepoMetadata();

  /**
  * DataRepos cannot be modified with data if a schema is not applied.
  *
  * The provided value must be compatible with any schema calculated previously.
  *
  */
  void registerSchema(final Schema<T> appSchema);

  /**
   * DataRepos cannot be modified with data if a schema is not applied.
  */
  Schema<T> getSchema();

  /**
   * Returns all Types known in the schema
   */
  @Deprecated
  ImmutableSet<T> getSchemaTypes();

/**
  * schema must be registered first
 */
  PersistResult<V> persist(PersistRequest<T,V,I> modReq);

  /**
   * Asynchronous form of persist. The same schema precondition applies, and the outcome and any
   * failure arrive through the returned future.
   */
  ListenableFuture<PersistResult<V>> persistAsync(PersistRequest<T,V,I> modReq);

  /**
   * schema must be registered first
  */
  void streamingPersist(Iterable<? extends Mod<T, V, I>> rowStream);

  /**
   * The request carries the query, the source type and an optional time zone.
   */
  QueryResult<V> query(QueryRequest<T, V> req);

  void deleteData();
  void deleteData(final Set<T> types);
  /**
   * Deletion is limited to rows of a single type that match the criteria.
   */
  void deleteDataByCriteria(final T type, final Criteria<V> criteria);

  /**
   * Returns a long, so totals above Integer.MAX_VALUE fit.
   */
  long count();
}
