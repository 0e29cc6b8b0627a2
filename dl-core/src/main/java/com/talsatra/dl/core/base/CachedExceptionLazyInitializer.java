package com.talsatra.dl.core.base;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link LazyInitializer} which remembers failures of the given exception types: for
 * exceptionWaitTimeMs after such a failure {@link #get()} rethrows the same exception without
 * calling {@link #initialize()}, then tries again.
 * <br>
 * Other exceptions are not cached, so the next {@link #get()} tries again straight away.
 *
 */
public abstract class CachedExceptionLazyInitializer<T> extends LazyInitializer<T> {
    private final ImmutableSet<Class<? extends Exception>> exceptionsToCache;
    private final long exceptionWaitTimeNanos;

    private volatile RuntimeException cachedException;
    private volatile long cachedUntilNanos;

    protected CachedExceptionLazyInitializer(final Set<Class<? extends Exception>> exceptionsToCache, final long exceptionWaitTimeMs, final String name) {
        this.exceptionsToCache = ImmutableSet.copyOf(exceptionsToCache);
        this.exceptionWaitTimeNanos = TimeUnit.MILLISECONDS.toNanos(exceptionWaitTimeMs);
    }

    @Override public T get() {
        RuntimeException cached = cachedException;
        if (cached != null && System.nanoTime() - cachedUntilNanos < 0) {
            throw cached;
        }
        try {
            T value = super.get();
            cachedException = null;
            return value;
        } catch (RuntimeException e) {
            if (isToCache(e)) {
                cachedUntilNanos = System.nanoTime() + exceptionWaitTimeNanos;
                cachedException = e;
            }
            throw e;
        }
    }

    private boolean isToCache(final Exception e) {
        for (Class<? extends Exception> c : exceptionsToCache) {
            if (c.isInstance(e)) return true;
        }
        return false;
    }
}
