package com.talsatra.dl.query;

/**
 * Describes a criteria as part of a where statement.
 *
 * @param <T>
 */
public interface Criteria<T> {
}
