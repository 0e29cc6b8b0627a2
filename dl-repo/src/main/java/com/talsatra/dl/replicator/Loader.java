package com.talsatra.dl.replicator;

import com.talsatra.dl.repo.TypedRef;

import java.util.Iterator;
import java.util.Set;

/**
 * Represents a data extractor for retrieving individual entities for a given type.  Another object is
 * responsible for aggregating the results of multiple Loaders prior to being sent to {@link Persister}.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public interface Loader<T, V, I> {

  /**
   * Whether this {@link Loader} can load entities for the provided type.
   *
   * @param type
   * @return true if supported; false otherwise
   */
  boolean supports(Object type);

  Set<T> getAllSupportedTypes();

  T getType();

  /**
   * Entities per get call, tuned apart from the source's transaction batch size.
   */
  int getLoadingBatchSize();

  Iterator<V> getAll();

  Iterator<V> get(Set<TypedRef<T, I>> ids);

  /**
   * Ref for a loaded value, in the same TypedRef form that get accepts.
   */
  TypedRef<T, I> getTypedRef(V value);

}
