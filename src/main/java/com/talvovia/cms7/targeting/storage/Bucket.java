/*
 * Pairs a timestamp with integer counts keyed by string.
 */
package com.talvovia.cms7.targeting.storage;

import java.util.Map;

public class Bucket {

    private final long timestamp;
    private final Map<String, Integer> counts;

    public Bucket(long timestamp, Map<String, Integer> counts) {
        this.timestamp = timestamp;
        // The map is kept as given, not copied, so the caller's later changes show through
        // getCounts.
        this.counts = counts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }
}
