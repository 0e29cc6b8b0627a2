package com.talsatra.dl.core.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * A {@link ListenableFuture} that transforms the result of its delegate only when {@link #get()} is
 * called; listeners are registered on the delegate.
 *
 */
public abstract class ListenableFutureWithLazyTransform<V,T> extends FutureWithLazyTransform<V,T> implements ListenableFuture<T> {
        @Override protected abstract ListenableFuture<V> delegate();

        @Override public void addListener(Runnable listener, Executor executor) { delegate().addListener(listener, executor); }
}
