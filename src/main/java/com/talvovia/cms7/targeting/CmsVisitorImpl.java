/*
 * Holds a CMS user's visitor state in memory as two maps of targeting data keyed by id: its own
 * data and the alter ego's. Each call builds the effective view by laying the alter ego entries
 * over its own entries. Identity and timing are fixed: the id doubles as the visit id, the access
 * time is the creation time, and the visitor is never new. Logging and saving do nothing, and the
 * log query returns an empty list.
 */
package com.talvovia.cms7.targeting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.TargetingData;

/**
 * A CMS user as visitor, kept with the user's HTTP session: its own targeting data with the alter
 * ego's data laid over it. It logs no requests and has nothing to store.
 */
public class CmsVisitorImpl implements CmsVisitor {

    private final String id;
    /**
     * Captured once at construction and returned as the last access time, so it never advances.
     */
    private final long created = System.currentTimeMillis();
    private Map<String, TargetingData> targetingData = new LinkedHashMap<>();
    private Map<String, TargetingData> alterEgoTargetingData = new LinkedHashMap<>();

    public CmsVisitorImpl(final String id) {
        this.id = id;
    }

    @Override
    public void clear() {
        // Replaces both maps instead of emptying them, so maps already handed out by the getters
        // keep their contents.
        targetingData = new LinkedHashMap<>();
        alterEgoTargetingData = new LinkedHashMap<>();
    }

    @Override
    public Map<String, TargetingData> getEffectiveTargetingData() {
        // A new map on each call: the own data comes first, then the alter ego entries replace any
        // with the same key. For example, own {a, b} and alter ego {b'} give {a, b'} in that
        // order.
        final Map<String, TargetingData> effective = new LinkedHashMap<>(targetingData);
        effective.putAll(alterEgoTargetingData);
        return effective;
    }

    @Override
    public Map<String, TargetingData> getAlterEgoTargetingData() {
        return alterEgoTargetingData;
    }

    @Override
    public void setAlterEgoTargetingData(final Map<String, TargetingData> alterEgoTargetingData) {
        // Copies the given map, so later changes by the caller do not show here; a null argument
        // throws NullPointerException.
        this.alterEgoTargetingData = new LinkedHashMap<>(alterEgoTargetingData);
    }

    @Override
    public void setAlterEgoTargetingData(final String alterEgoId, final TargetingData targetingData) {
        // Changes the current alter ego map in place, which after clear or the map setter is the
        // newly created map.
        alterEgoTargetingData.put(alterEgoId, targetingData);
    }

    @Override
    public void resetAlterEgoTargetingData(final String alterEgoId) {
        alterEgoTargetingData.remove(alterEgoId);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVisitId() {
        return id;
    }

    @Override
    public long getLastAccessedTime() {
        return created;
    }

    @Override
    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }

    @Override
    public void setTargetingData(final Map<String, TargetingData> targetingData) {
        // Unlike the alter ego setter, this keeps the caller's map itself without copying it.
        this.targetingData = targetingData;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isNewVisit() {
        return false;
    }

    @Override
    public void logEntry(final RequestLogEntry entry) {
    }

    @Override
    public void save() {
    }

    @Override
    public Iterable<RequestLogEntry> getRequestLogEntries(final long from, final int maxEntries) {
        return Collections.emptyList();
    }
}
