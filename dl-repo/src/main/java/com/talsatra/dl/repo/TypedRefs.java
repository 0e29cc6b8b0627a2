/*
 * Static helpers for TypedRef collections: a function that selects the uuid, and grouping of uuids
 * by type.
 */
package com.talsatra.dl.repo;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TypedRefs {
  private TypedRefs() {
  }

  private static Function<TypedRef, String> selectUuid = new Function<TypedRef, String>() {
    @Override
    public String apply(final TypedRef input) {
      return input.getUuid();
    }
  };

  public static <T, I> Function<TypedRef<T, I>, String> selectUuid() {
    // One stateless instance is shared and cast to the caller's generic types, since it only calls
    // getUuid.
    return (Function<TypedRef<T, I>, String>) (Function) selectUuid;
  }

  public static <T> Map<T, List<String>> getUuidsByType(final Set<TypedRef<T, ?>> refs) {
    // LinkedHashMap keeps types in the order first seen while iterating the set; null uuids are
    // added as they are.
    final Map<T, List<String>> uuidsByType = new LinkedHashMap<>();
    for (final TypedRef<T, ?> ref : refs) {
      final T type = ref.getType();
      List<String> uuids = uuidsByType.get(type);
      if (uuids == null) {
        uuids = new ArrayList<>();
        uuidsByType.put(type, uuids);
      }
      uuids.add(ref.getUuid());
    }
    return uuidsByType;
  }
}
