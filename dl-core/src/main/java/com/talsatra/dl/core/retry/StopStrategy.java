package com.talsatra.dl.core.retry;

/**
 * A strategy used to decide if retrying should be stopped based on the previous attempt
 * results and/or the number.
 */
public interface StopStrategy {
    /**
     * @return true if retrying must stop
     */
    boolean shouldStop(Attempt attempt);
}
