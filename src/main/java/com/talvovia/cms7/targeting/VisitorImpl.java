/*
 * Holds one visitor's identity, visit flags and targeting data for a request, and queues request
 * log entries in memory until they are written back. The constructor takes the stored log count
 * and data map from the given VisitorData. setTargetingData replaces that map, and logEntry
 * appends to the in-memory queue. save writes a fresh VisitorData whose count is raised by the
 * queued entries, then hands the queue to the request log store. Reading log entries goes straight
 * to the request log store, keyed by this visitor's visit id.
 */
package com.talvovia.cms7.targeting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

/**
 * A visitor as read from the visitor store; {@link #save()} writes its data and the entries
 * logged since it was read.
 */
public class VisitorImpl implements Visitor {

    private final String id;
    private final String visitId;
    private final boolean newVisitor;
    private final boolean newVisit;
    private final long lastAccessedTime;
    /**
     * The log count as it was when the visitor was read; entries queued since then are added only
     * in the value that save writes.
     */
    private final int numLogEntries;
    private final VisitorStore visitorStore;
    private final RequestLogStore requestLogStore;
    /**
     * Entries passed to logEntry that have not been written yet; save empties it only after
     * handing them to the request log store.
     */
    private final List<RequestLogEntry> logged = new ArrayList<>();
    /**
     * Not final because setTargetingData may swap the map; save writes whichever map is current.
     */
    private Map<String, TargetingData> targetingData;

    public VisitorImpl(final String id, final String visitId, final boolean newVisitor, final boolean newVisit,
                       final long lastAccessedTime, final VisitorData data, final VisitorStore visitorStore,
                       final RequestLogStore requestLogStore) {
        this.id = id;
        this.visitId = visitId;
        this.newVisitor = newVisitor;
        this.newVisit = newVisit;
        this.lastAccessedTime = lastAccessedTime;
        // The constructor reads from data at once, so a VisitorData must always be passed;
        // VisitorServiceImpl builds an empty one for visitors the store does not hold.
        this.numLogEntries = data.getNumLogEntries();
        this.targetingData = data.getData();
        this.visitorStore = visitorStore;
        this.requestLogStore = requestLogStore;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVisitId() {
        return visitId;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }

    @Override
    public void setTargetingData(final Map<String, TargetingData> targetingData) {
        this.targetingData = targetingData;
    }

    @Override
    public boolean isNew() {
        return newVisitor;
    }

    @Override
    public boolean isNewVisit() {
        return newVisit;
    }

    @Override
    public void logEntry(final RequestLogEntry entry) {
        logged.add(entry);
    }

    @Override
    public void save() {
        final VisitorData data = new VisitorData();
        data.setData(targetingData);
        data.setLatestVisitId(visitId);
        data.setLastAccessTime(lastAccessedTime);
        // With 5 entries stored and 3 queued, the written count is 5 + 3 = 8.
        data.setNumLogEntries(numLogEntries + logged.size());
        visitorStore.storeVisitorData(id, data);
        // The store receives a copy, so clearing the queue does not empty the list it was given;
        // clearing keeps a later save from writing the same entries twice.
        if (!logged.isEmpty()) {
            requestLogStore.storeLogEntries(new ArrayList<>(logged));
            logged.clear();
        }
    }

    /**
     * The entries of the visitor's current visit made at or before {@code from}, the latest first.
     */
    @Override
    public Iterable<RequestLogEntry> getRequestLogEntries(final long from, final int maxEntries) {
        return requestLogStore.retrieveLogEntries(visitId, from, maxEntries);
    }
}
