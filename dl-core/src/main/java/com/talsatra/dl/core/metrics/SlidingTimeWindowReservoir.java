package com.talsatra.dl.core.metrics;

import com.codahale.metrics.Clock;

import java.util.concurrent.TimeUnit;

/**
 * {@link com.codahale.metrics.SlidingTimeWindowReservoir} that can tell whether it holds any
 * measurement within its window.
 *
 */
public class SlidingTimeWindowReservoir extends com.codahale.metrics.SlidingTimeWindowReservoir {
    public SlidingTimeWindowReservoir(long window, TimeUnit windowUnit, Clock clock) {
        super(window, windowUnit, clock);
    }

    public boolean isEmpty() { return size() == 0; }
}
