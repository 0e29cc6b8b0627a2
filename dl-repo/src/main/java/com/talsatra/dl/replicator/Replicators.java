/*
 * Static lookups that match a type against a Source's loaders or a Sink's persisters using each
 * one's supports method.
 */
package com.talsatra.dl.replicator;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Collection of helper methods for manipulating {@link Loader}s and {@link Persister}s.
 */
public final class Replicators {

  private Replicators() {/* Prevent instantiation */}

  /**
   * Returns the first supporting loader in getLoaders() order, or absent if none supports the
   * type.
   */
  public static Optional<Loader<Object, Object, Object>> getLoaderForType(Source src, Object type) {
    for (Loader<Object, Object, Object> ldr : src.getLoaders()) {
      if (ldr.supports(type)) {
        return Optional.of(ldr);
      }
    }
    return Optional.absent();
  }

  /**
   * Collects every supporting persister, in order, into a new list that is empty when none match.
   */
  public static List<Persister<Object, Object, Object>> getPersistersForType(Sink sink, Object type) {
    final List<Persister<Object, Object, Object>> persisters = Lists.newArrayList();

    for (Persister<Object, Object, Object> p : sink.getPersisters()) {
      if (p.supports(type)) {
        persisters.add(p);
      }
    }
    return persisters;
  }

}
