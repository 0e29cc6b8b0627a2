package com.talsatra.dl.core.retry;

import java.util.concurrent.ExecutionException;

/**
 * One finished call of the retried task: holds either its result or the throwable it threw, plus
 * its 1-based attempt number and milliseconds since the first attempt began. Stop and wait
 * strategies decide from it.
 */
public interface Attempt<V> {
    /**
     *
     * Result of invoking {@link Callable#call()}.
     *
     * If the call terminated with an exception, throws {@link ExecutionException}.
     * Unline {@link Future#get()} this method will not block, because we reached it, so the computation
     * has finished.
     *
     * @return a computed result.
     * @throws ExecutionException if Callable threw an exception
     */
    V get() throws ExecutionException;

    /**
     *
     * Determines whether callable threw an exception or completed normally.
     *
     * @return whether callable threw an exception.
     */
    boolean hasException();

    /**
     * If {@link #hasException()} returns false, this method throws {@link IllegalStateException}.
     * Otherwise, this method returns an instance of {@link Throwable} that was thrown by
     * {@link Callable#call()}.
     *
     * @return throwable thrown by {@link Callable#call()}.
     * @throws IllegalStateException if {@link Callable#call()} didn't throw an exception.
     */
    Throwable getExceptionCause() throws IllegalStateException;

    /**
     * @return attempts count to this moment, starting from 1.
     */
    long getAttemptNumber();

    /**
     * @return delay since first attempt from starting in milliseconds.
     */
    long getDelaySinceFirstAttempt();
}
