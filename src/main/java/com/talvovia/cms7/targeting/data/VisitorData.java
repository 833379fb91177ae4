/*
 * A mutable bean that holds a visitor's targeting data by key, the latest visit id, a last-access
 * time and a log-entry count, each set and read through plain accessors.
 */
package com.talvovia.cms7.targeting.data;

import java.util.Map;

public final class VisitorData {
    private String latestVisitId;
    private Map<String, TargetingData> data;
    /**
     * Exposed as lastAccessTime through its accessors, not under its field name.
     */
    private long timestamp;
    private int numLogEntries;

    public Map<String, TargetingData> getData() {
        return data;
    }

    public void setData(Map<String, TargetingData> data) {
        this.data = data;
    }

    public String getLatestVisitId() {
        return latestVisitId;
    }

    public void setLatestVisitId(String latestVisitId) {
        this.latestVisitId = latestVisitId;
    }

    public long getLastAccessTime() {
        return timestamp;
    }

    public void setLastAccessTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getNumLogEntries() {
        return numLogEntries;
    }

    public void setNumLogEntries(int numLogEntries) {
        this.numLogEntries = numLogEntries;
    }
}
