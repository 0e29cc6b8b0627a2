package com.talsatra.dl.repo;

/**
 * A single modification of a Repo: see {@link ModUpsert} and {@link ModDelete}.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public interface Mod<T, V, I> {
}
