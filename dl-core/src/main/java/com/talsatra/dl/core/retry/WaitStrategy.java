package com.talsatra.dl.core.retry;

/**
 * A strategy used to decide how long to sleep between failed attempts.
 */
public interface WaitStrategy {
    /**
     * @return the time to sleep between attempts
     */
    long computeSleepTime(Attempt failedAttempt);
}
