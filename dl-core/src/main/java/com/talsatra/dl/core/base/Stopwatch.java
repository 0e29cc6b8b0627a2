package com.talsatra.dl.core.base;

import java.util.concurrent.TimeUnit;

/**
 * Basic stopwatch to accurate measure times.
 * <br>
 * It is recommended to follow start/stop pattern using
 * execute-around idiom and try-with-resources:
 * <pre>
 * try(Stopwatch sw = StopwatchImpl.createStarted()) {
 * 		// the code to measure
 * }
 * long elapsed = sw.elapsed(MILLISECONDS);
 * </pre>
 *
 */
public interface Stopwatch extends AutoCloseable {
    /**
     * Starts this stop-watch. It is illegal to call this on an already started stop-watch.
     */
    Stopwatch start();

    /** Stops this stop-watch. It is illegal to call this on an already stopped stop-watch. */
    Stopwatch stop();

    /** Equivalent to {@link #stop()} but does not throw exceptions if already stopped. */
    @Override void close();

    /**
     * Resets the elapsed time of the stop-watch to zero and stops it.
     *
     * @return this {@code Stopwatch} instance
     */
    Stopwatch reset();

    /** Returns {@code true} if this stop-watch is currently running. */
    boolean isRunning();

    /** Returns the elapsed value in given time units. */
    long elapsed(TimeUnit unit);

    /** Returns the elapsed value in milliseconds. */
    long elapsedMs();

    /** Returns the elapsed value in seconds. */
    double elapsedSec();
}
