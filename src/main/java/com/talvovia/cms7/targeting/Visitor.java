package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Map;

/**
 * Visitor represents a visitor. "Visitor" here means a unique anonymous user of a site.
 *
 */
public interface Visitor {

    /**
     * @return The visitor id
     */
    String getId();

    /**
     * @return The visit's id. A visit is a consecutive series of page view events for a single visitor.
     */
    String getVisitId();

    /**
     * Likely used with the time bounds of getRequestLogEntries.
     */
    long getLastAccessedTime();

    /**
     * @return The targeting data
     */
    Map<String, TargetingData> getTargetingData();

    /**
     * Replaces the whole map; the map is keyed by collector id like TargetingProfile's data.
     */
    void setTargetingData(Map<String,TargetingData> targetingData);

    /**
     * @return True if this is a visitor record that was freshly created (implying visit,
     *         furthermore)
     */
    boolean isNew();

    /**
     * Can be true for an existing visitor who starts a new visit, unlike isNew.
     */
    boolean isNewVisit();

    /**
     * Log an entry
     */
    void logEntry(RequestLogEntry entry);

    /**
     * Save changes to store
     */
    void save();

    /**
     * Returns at most maxEntries entries, starting from the timestamp from.
     */
    Iterable<RequestLogEntry> getRequestLogEntries(long from, int maxEntries);

}
