package com.talvovia.cms7.services.wpm.project.observation;

/**
 * Counter for keeping track of the number of messages added per project.
 */
public interface ProjectMessageEventCounter {

    /**
     * Every project id uses its own counter.
     */
    void messageAdded(final String projectId);

    long getAddedCount(final String projectId);
}
