/*
 * Keeps the most recent visit times, oldest first, at most size of them; unlike the terms list, a
 * size of 0 keeps nothing.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedList;

public class VisitsTargetingDataImpl extends AbstractTargetingData implements VisitsTargetingData {

    private final LinkedList<Long> visits;
    private final int size;
    
    @JsonCreator
    public VisitsTargetingDataImpl(@JsonProperty("collectorId") String collectorId,
                                   @JsonProperty("visits") Collection<Long> visits,
                                   @JsonProperty("size") int size) {
        super(collectorId);
        // Copies and trims the incoming times so a stored list longer than size loses its oldest
        // entries.
        this.visits = new LinkedList<>(visits);
        this.size = size;
        shrinkToSize();
    }

    public VisitsTargetingDataImpl(final String collectorId, int size) {
        super(collectorId);
        this.visits = new LinkedList<>();
        this.size = size;
    }

    @Override
    public Collection<Long> getVisits() {
        return visits;
    }

    /**
     * A visit is added once: the time of the visit already last in the queue is not added again.
     */
    public void add(final Long visitTime) {
        // peekLast returns null on an empty list, so the first time is always added; only a repeat
        // of the last time is skipped, so with [10, 20] adding 20 changes nothing while adding 10
        // gives [10, 20, 10].
        if (!visitTime.equals(visits.peekLast())) {
            visits.add(visitTime);
            shrinkToSize();
        }
    }

    @JsonProperty
    public int size() {
        return size;
    }

    protected void shrinkToSize() {
        if (visits.size() > size) {
            int shrinkAmount = visits.size() - size;
            for (int i = 0; i < shrinkAmount; i++) {
                visits.removeFirst();
            }
        }
    }
}
