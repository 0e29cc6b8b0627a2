/*
 * A Clock read from the JVM: wall time from System.currentTimeMillis and ticks from
 * System.nanoTime, available only as the shared INSTANCE.
 */
package com.talsatra.dl.core.base;

import java.sql.Timestamp;

/**
 * {@link Clock} reading the system time.
 *
 */
public final class ClockSystemImpl implements Clock {
    public static final ClockSystemImpl INSTANCE = new ClockSystemImpl();

    private ClockSystemImpl() { }

    @Override public Timestamp nowTs() { return new Timestamp(nowMillis()); }
    @Override public long nowMillis() { return System.currentTimeMillis(); }
    @Override public long getTick() { return System.nanoTime(); }
}
