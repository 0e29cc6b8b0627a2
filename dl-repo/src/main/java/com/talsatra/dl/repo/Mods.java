/*
 * Static factories that wrap values as upsert modifications and ids as delete modifications,
 * either singly or as lists. The list forms build a fresh mutable list in input order, which is
 * empty for empty input. deletes pairs the same from target with every id.
 */
package com.talsatra.dl.repo;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public final class Mods {

  private Mods() {
  }

  public static <T, V, I> ModUpsert<T, V, I> upsert(V value) {
    return new ModUpsert<>(value);
  }

  /**
   * The varargs form wraps the array as a list and delegates to the Iterable overload.
   */
  public static <T, V, I> List<ModUpsert<T, V, I>> upserts(V... values) {
    return upserts(Arrays.asList(values));
  }

  public static <T, V, I> List<ModUpsert<T, V, I>> upserts(Iterable<V> values) {
    final List<ModUpsert<T, V, I>> mods = Lists.newArrayList();
    for (V value : values) {
      mods.add(upsert(value));
    }
    return mods;
  }

  public static <T, V, I> ModDelete<T, V, I> delete(T from, I id) {
    return new ModDelete<>(from, id);
  }

  public static <T, V, I> List<ModDelete<T, V, I>> deletes(T from, I... ids) {
    return deletes(from, Arrays.asList(ids));
  }

  public static <T, V, I> List<ModDelete<T, V, I>> deletes(T from, Iterable<I> ids) {
    final List<ModDelete<T, V, I>> mods = Lists.newArrayList();
    for (I id : ids) {
      mods.add(delete(from, id));
    }
    return mods;
  }

  /**
   * Returns one shared instance whatever the type arguments; each apply simply delegates to
   * upsert.
   */
  public static <T, V, I> Function<V, ModUpsert<T, V, I>> toModUpsertFunction() {
    return ToModUpsert.INSTANCE;
  }

  private static final class ToModUpsert<T, V, I> implements Function<V, ModUpsert<T, V, I>> {

    static final ToModUpsert INSTANCE = new ToModUpsert();

    @Override
    public ModUpsert<T, V, I> apply(V input) {
      return upsert(input);
    }
  }
}
