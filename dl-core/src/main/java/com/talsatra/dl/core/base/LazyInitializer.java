package com.talsatra.dl.core.base;

import com.google.common.base.Supplier;

/**
 * Thread-safe lazy initialization: {@link #initialize()} runs on the first {@link #get()} and its
 * result is returned from then on.
 * <br>
 * If {@link #initialize()} throws, nothing is stored and the next {@link #get()} tries again.
 *
 */
public abstract class LazyInitializer<T> implements Supplier<T> {
    private volatile boolean initialized;
    // Written before the volatile flag and read after it, so it is safely published.
    private T value;

    protected abstract T initialize();

    @Override public T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = initialize();
                    initialized = true;
                }
            }
        }
        return value;
    }

    public boolean isInitialized() { return initialized; }
}
