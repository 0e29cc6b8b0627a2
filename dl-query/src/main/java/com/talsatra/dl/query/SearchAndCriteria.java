package com.talsatra.dl.query;

import java.util.Optional;

/**
 * This interface may be implemented by classes which contain both criteria and a search. Centralizing this logic in
 * an interface lets us unit test it, whereas if we wrote the logic in the abstract
 * {@link com.talsatra.dl.query.Query} class it might not be obvious if some query types introduced to not override
 * correctly.
 *
 * @param <T> The type of data
 */
public interface SearchAndCriteria<T>
{
  /**
   * Absence is expressed as an empty Optional. The wildcard lets implementations return a narrower
   * Search subtype.
   */
  Optional<? extends Search<T>> getSearch();

  Optional<? extends Criteria<T>> getCriteria();
}
