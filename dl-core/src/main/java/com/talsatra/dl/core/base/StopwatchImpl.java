/*
 * Adapts Guava's Stopwatch to the project's Stopwatch interface by forwarding every call to one
 * wrapped instance and returning this for chaining. The factories build it on the system ticker or
 * on a given Ticker, and createStarted starts the watch before returning it. close differs from
 * stop by checking isRunning first, so it can follow an explicit stop.
 */
package com.talsatra.dl.core.base;

import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

/**
 * Default stopwatch implementation delegating to guava's {@link com.google.common.base.Stopwatch}.
 *
 * {@link #close()} won't throw exception and runs '{@link com.google.common.base.Stopwatch#stop()}' only if needed.
 *
 */
public final class StopwatchImpl implements Stopwatch {
    private final com.google.common.base.Stopwatch sw;

    private StopwatchImpl(Ticker ticker) {
    	sw = com.google.common.base.Stopwatch.createUnstarted(ticker);
    }

    public static Stopwatch createUnstarted() {
    	return createUnstarted(Ticker.systemTicker());
    }

    public static Stopwatch createStarted() {
    	return createStarted(Ticker.systemTicker());
    }

    public static Stopwatch createUnstarted(Ticker ticker) {
    	return new StopwatchImpl(ticker);
    }

    public static Stopwatch createStarted(Ticker ticker) {
    	// The watch is running when this returns, so timing begins inside the factory call.
    	return createUnstarted(ticker).start();
    }

    /**
     * Guava's stop throws IllegalStateException when the watch is not running, so this guard lets
     * try-with-resources close a watch that was already stopped.
     */
    @Override public void close() { if(sw.isRunning()) sw.stop(); }

    /**
     * Guava's start throws IllegalStateException if the watch is already running.
     */
    @Override public Stopwatch start() { sw.start(); return this; }
    @Override public Stopwatch stop() { sw.stop(); return this; }
    @Override public boolean isRunning() { return sw.isRunning(); }
    @Override public Stopwatch reset() { sw.reset(); return this; }
    @Override public long elapsed(TimeUnit unit) { return sw.elapsed(unit); }
    @Override public long elapsedMs() { return sw.elapsed(TimeUnit.MILLISECONDS); }
    /**
     * Reads whole microseconds and divides, so 1,500,000 µs gives 1.5; anything under a
     * microsecond is dropped.
     */
    @Override public double elapsedSec() { return sw.elapsed(TimeUnit.MICROSECONDS)/1e6; }

    @Override public String toString() { return sw.toString(); }
}
