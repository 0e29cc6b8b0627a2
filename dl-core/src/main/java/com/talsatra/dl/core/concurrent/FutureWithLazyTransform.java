/*
 * Future adapter that turns the delegate's result V into T only when get is called, not when the
 * value is computed. If the delegate fails, its ExecutionException goes to transformException,
 * which may return a replacement value or throw. Any other throwable from either transform is
 * wrapped in ExecutionException, so callers see one failure type. The transform runs again on
 * every get, on the calling thread. Cancellation and status queries go straight to the delegate.
 */
package com.talsatra.dl.core.concurrent;

import com.google.common.collect.ForwardingObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} that transforms the result of its delegate only when {@link #get()} is called.
 * <br>
 * Failures of the transformation are reported as {@link ExecutionException}.
 *
 */
public abstract class FutureWithLazyTransform<V,T> extends ForwardingObject implements java.util.concurrent.Future<T> {
        @Override protected abstract java.util.concurrent.Future<V> delegate();
        protected abstract T transform(V v);
        /**
         * Catches Throwable, so errors and runtime exceptions from transform also come out as
         * ExecutionException.
         */
        private T applyTransform(V v) throws ExecutionException {
                try {
                        return transform(v);
                } catch(Throwable t) {
                        throw new ExecutionException(t);
                }
        }

        protected abstract T transformException(ExecutionException ee) throws ExecutionException;
        /**
         * An ExecutionException from transformException is rethrown as is, so it is not wrapped
         * twice.
         */
        private T applyTransformException(final ExecutionException ee) throws ExecutionException {
                try {
                        return transformException(ee);
                } catch(ExecutionException e) { throw e; }
                  catch(Throwable t) {
                        throw new ExecutionException(t);
                }
        }

        @Override public T get() throws InterruptedException, ExecutionException {
                V resultFromGet;
                try {
                        // InterruptedException passes through untouched; only ExecutionException
                        // goes to transformException.
                        resultFromGet = delegate().get();
                } catch(ExecutionException e) {
                        return applyTransformException(e);
                }

                return applyTransform(resultFromGet);
        }

        @Override public T get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
                V resultFromGet;
                try {
                        // A TimeoutException passes through untouched; neither transform runs on a
                        // timeout.
                        resultFromGet = delegate().get(timeout, unit);
                } catch(ExecutionException e) {
                        return applyTransformException(e);
                }

                return applyTransform(resultFromGet);
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return delegate().cancel(mayInterruptIfRunning); }
        @Override public boolean isCancelled() { return delegate().isCancelled(); }
        @Override public boolean isDone() { return delegate().isDone(); }
}
