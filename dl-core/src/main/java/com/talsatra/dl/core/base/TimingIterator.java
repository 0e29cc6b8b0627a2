/*
 * Iterator wrapper that adds the time spent in each delegate call to one shared Stopwatch. Each
 * method starts the watch and try-with-resources closes it, so the time of many calls adds up on
 * that one watch.
 */
package com.talsatra.dl.core.base;

import com.google.common.collect.ForwardingObject;

import java.util.Iterator;
import java.util.Objects;

/**
 * Timing iterator which wraps delegate iterator and
 * times all methods call.
 *
 */
public abstract class TimingIterator<T> extends ForwardingObject implements Iterator<T> {
    public static <T> TimingIterator<T> wrap(final Iterator<T> iter, final Stopwatch sw) {
        return new TimingIterator<T>(sw) {
            @Override protected Iterator<T> delegate() { return iter; }
        };
    }

    private final Stopwatch sw;

    public TimingIterator(final Stopwatch sw) { this.sw = Objects.requireNonNull(sw); }
    @Override protected abstract Iterator<T> delegate();

    /**
     * start throws if the watch is already running, so it must be stopped before any iterator
     * call.
     */
    @Override public boolean hasNext() { try(Stopwatch s = sw.start()) { return delegate().hasNext(); } }
    @Override public T next() { try(Stopwatch s = sw.start()) { return delegate().next(); } }
    @Override public void remove() { try(Stopwatch s = sw.start()) { delegate().remove(); } }
}
