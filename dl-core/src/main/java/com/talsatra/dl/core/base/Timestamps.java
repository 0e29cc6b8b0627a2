package com.talsatra.dl.core.base;

/**
 * Set of utility methods that help with {@link java.sql.Timestamp} objects.
 *
 */
public final class Timestamps {
    private Timestamps() { }

    /**
     * True only when the gap is strictly greater than millis; a gap of exactly millis gives false.
     */
    public static boolean isBehindByMoreThan(final java.sql.Timestamp oldTs, final java.sql.Timestamp newTs, final long millis) {
        return oldTs.getTime() <  newTs.getTime() - millis;
    }
}
