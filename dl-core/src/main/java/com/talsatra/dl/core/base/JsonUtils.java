package com.talsatra.dl.core.base;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.TimeZone;

/**
 * JSON related constants and utility methods.
 *
 */
public final class JsonUtils {
    private JsonUtils() { }

    /**
     * Thread-safe ISO 8601 formatter in GMT with milliseconds, e.g. 2020-01-02T03:04:05.678Z.
     */
    public static final FastDateFormat ISO8601_GMT_WITH_MILLIS_FORMAT =
            FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("GMT"));
}
