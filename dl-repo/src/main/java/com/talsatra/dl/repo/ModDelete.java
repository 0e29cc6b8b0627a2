package com.talsatra.dl.repo;

/**
 * Deletes the value of type from with the given id. from and id are stored unchecked and may be
 * null.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public class ModDelete<T, V, I> implements Mod<T, V, I> {

  private final T from;
  private final I id;

  public ModDelete(T from, I id) {
    this.from = from;
    this.id = id;
  }

  public T getFrom() {
    return from;
  }

  public I getId() {
    return id;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{");
    sb.append("id=").append(id);
    sb.append(", from=").append(from);
    sb.append("}");
    return sb.toString();
  }
}
