package com.talsatra.dl.core.base;

import java.sql.Timestamp;

/**
 * Source of the current time; inject it so tests can control time.
 * <br>
 * Use {@link ClockSystemImpl#INSTANCE} for the system time.
 *
 */
public interface Clock {
    /** Returns the current time as a {@link Timestamp}. */
    Timestamp nowTs();

    /** Returns the current time in milliseconds since the epoch. */
    long nowMillis();

    /** Returns a tick in nanoseconds, only meaningful as the difference between two ticks. */
    long getTick();
}
