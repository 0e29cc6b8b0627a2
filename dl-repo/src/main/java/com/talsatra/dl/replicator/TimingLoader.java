/*
 * Loader decorator that measures getAll and get on a stopwatch supplied by the caller, and wraps
 * each returned iterator with TimingIterator on the same stopwatch.
 */
package com.talsatra.dl.replicator;

import com.talsatra.dl.core.base.Stopwatch;
import com.talsatra.dl.core.base.TimingIterator;
import com.talsatra.dl.repo.TypedRef;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

class TimingLoader<T, V, I> extends SimpleForwardingLoader<T, V, I> {

  private final Stopwatch sw;

  public TimingLoader(Loader<T, V, I> delegate, Stopwatch sw) {
    super(delegate);
    this.sw = Objects.requireNonNull(sw);
  }

  @Override
  public Iterator<V> getAll() {
    Iterator<V> iter;

    // Start is paired with try-with-resources, so the started handle is closed when the delegate
    // returns or throws.
    try (Stopwatch s = sw.start()) {
      iter = super.getAll();
    }
    return TimingIterator.wrap(iter, sw);
  }

  @Override
  public Iterator<V> get(Set<TypedRef<T, I>> ids) {
    Iterator<V> iter;

    try (Stopwatch s = sw.start()) {
      iter = super.get(ids);
    }
    return TimingIterator.wrap(iter, sw);
  }

}
