/*
 * Static helper that returns each entity's type in input order; the iterable is walked twice, once
 * to presize the list.
 */
package com.talsatra.dl.repo;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public final class Entities {

  private Entities() {
  }

  public static <T> List<T> getTypes(Iterable<Entity<T>> entities) {
    List<T> types = Lists.newArrayListWithExpectedSize(Iterables.size(entities));
    for (Entity<T> e : entities) {
      types.add(e.getType());
    }
    return types;
  }
}
