/*
 * Typed view over a HippoEvent's named values for project events. Fluent setters store the
 * project, document and channel ids under fixed keys, and getters read them back. The originator
 * key is public so that other classes can set and read it directly.
 */
package com.talvovia.cms7.services.wpm.wpm.observation;

import org.talvovia.cms7.event.HippoEvent;

/**
 * Event of an action on a project, posted by the node of the cluster where it happened.
 */
public class WpmEvent extends HippoEvent<WpmEvent> {

    static final String CATEGORY = "hippo-addon-wpm";
    public static final String CLUSTER_ORIGINATOR = "clusterNode-originator";
    static final String PROJECT_ID = "projectId";
    static final String DOCUMENT_ID = "documentId";
    static final String CHANNEL_ID = "channelId";

    public WpmEvent(final String application) {
        super(application);
        // Only events built from an application name get this category; the copy constructor keeps
        // whatever the source event had.
        category(CATEGORY);
    }

    public WpmEvent(final HippoEvent<?> event) {
        // Wraps an existing event so its values can be read through the typed getters.
        super(event);
    }

    public static String eventCategory() {
        return CATEGORY;
    }

    public String clusterOriginatorId() {
        return get(CLUSTER_ORIGINATOR);
    }

    public String projectId() {
        return get(PROJECT_ID);
    }

    public WpmEvent projectId(final String projectId) {
        return set(PROJECT_ID, projectId);
    }

    public String documentId() {
        return get(DOCUMENT_ID);
    }

    public WpmEvent documentId(final String documentId) {
        return set(DOCUMENT_ID, documentId);
    }

    public String channelId() {
        return get(CHANNEL_ID);
    }

    public WpmEvent channelId(final String channelId) {
        return set(CHANNEL_ID, channelId);
    }
}
