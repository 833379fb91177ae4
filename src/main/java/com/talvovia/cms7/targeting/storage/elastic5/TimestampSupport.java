package com.talvovia.cms7.targeting.storage.elastic5;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Formats timestamps as the store writes and queries them: ISO-8601 in UTC with milliseconds.
 */
final class TimestampSupport {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private TimestampSupport() {
    }

    static String toUTCString(final long millis) {
        return UTC.format(Instant.ofEpochMilli(millis));
    }
}
