/*
 * Receives persisted project message events from other cluster nodes and passes each one to the
 * ProjectMessageEventHandler, skipping events this node originated itself.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.util.Objects;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.repository.events.PersistedHippoEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClusterWideProjectMessageEventListener implements PersistedHippoEventListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterWideProjectMessageEventListener.class);

    private final String clusterId;
    private final ProjectMessageEventHandler projectMessageEventHandler;

    ClusterWideProjectMessageEventListener(final String clusterId, final ProjectMessageEventHandler projectMessageEventHandler) {
        // Both dependencies are required; a null cluster id would make the originator check throw
        // a NullPointerException on every event.
        Objects.requireNonNull(clusterId);
        this.clusterId = clusterId;
        Objects.requireNonNull(projectMessageEventHandler);
        this.projectMessageEventHandler = projectMessageEventHandler;
    }

    @Override
    public String getEventCategory() {
        return "hippo-addon-wpm-messages";
    }

    @Override
    public String getChannelName() {
        return ClusterWideProjectMessageEventListener.class.getName();
    }

    @Override
    public boolean onlyNewEvents() {
        return true;
    }

    @Override
    public void onHippoEvent(final HippoEvent hippoEvent) {
        // Calling equals on the own cluster id tolerates a missing originator value, which is
        // treated as a foreign event and handled.
        if (clusterId.equals(hippoEvent.get("clusterNode-originator"))) {
            // event has originated from this jvm : skip
            log.debug("Event originator is same as current jvm : Skip the events because already dispatched locally");
            return;
        }
        // The raw HippoEvent is wrapped in a ProjectMessageEvent, so the handler receives the same
        // type as from the local Eventbus listener.
        projectMessageEventHandler.handle(new ProjectMessageEvent(hippoEvent));
    }
}
