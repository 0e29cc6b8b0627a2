package com.talsatra.dl.repo;

/**
 * A dotted path from a root entity, resolved into its steps.
 */
public interface Path<T> {
}
