/*
 * Event announcing that a message was added to a project, with the project id stored as the event
 * attribute "projectId". Events built from an application name get this add-on's category.
 */
package com.talvovia.repository.wpm.project.message;

import org.talvovia.cms7.event.HippoEvent;

/**
 * Event that a message was added to a project.
 */
public class ProjectMessageEvent extends HippoEvent<ProjectMessageEvent> {

    public static final String CATEGORY = "hippo-addon-wpm-messages";
    static final String PROJECT_ID = "projectId";

    public ProjectMessageEvent(final String application) {
        super(application);
        category(CATEGORY);
    }

    public ProjectMessageEvent(final HippoEvent<?> event) {
        super(event);
    }

    public String projectId() {
        return get(PROJECT_ID);
    }

    public ProjectMessageEvent projectId(final String projectId) {
        // Returns the event itself, so the setter can be chained onto the constructor.
        return set(PROJECT_ID, projectId);
    }
}
