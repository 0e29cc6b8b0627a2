package com.talsatra.dl.core.retry;

/**
 * A strategy used to decide how to block between retry attempts (like puting the
 * current thread to sleep).
 *
 */
public interface BlockStrategy {
    /**
     * Blocks the current thread in a sane way for the provided sleep time in
     * milliseconds.
     *
     * @param sleepTime the time in milliseconds to block the current thread
     * @throws InterruptedException if the current thread is interrupted (usually by a call to {@link Thread#interrupt()}).
     */
    void block(long sleepTime) throws InterruptedException;
}
