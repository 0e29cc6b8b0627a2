package com.talsatra.dl.repo;

/**
 * Inserts or replaces the value. Holds the value exactly as given.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public class ModUpsert<T, V, I> implements Mod<T, V, I> {

  private final V value;

  public ModUpsert(V value) {
    this.value = value;
  }

  public V getValue() {
    return value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{");
    sb.append(value);
    sb.append("}");
    return sb.toString();
  }
}
