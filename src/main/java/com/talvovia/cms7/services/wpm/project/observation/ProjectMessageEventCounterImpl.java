/*
 * Keeps one LongAdder per project id in the supplied map, created on first use, and increments or
 * sums it.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/**
 * Default {@link ProjectMessageEventCounter}
 */
public class ProjectMessageEventCounterImpl implements ProjectMessageEventCounter {

    private final Map<String, LongAdder> projectMessageAddedMap;

    public ProjectMessageEventCounterImpl(final Map<String, LongAdder> projectMessageAddedMap) {
        this.projectMessageAddedMap = projectMessageAddedMap;
    }

    @Override
    public void messageAdded(final String projectId) {
        getLongAdder(projectId).add(1L);
    }

    @Override
    public long getAddedCount(final String projectId) {
        return getLongAdder(projectId).sum();
    }

    private LongAdder getLongAdder(final String projectId) {
        // Reading a project that had no messages still inserts a zero adder, so getAddedCount
        // returns 0 and the map gains that id.
        return projectMessageAddedMap.computeIfAbsent(projectId, id -> new LongAdder());
    }
}
