/*
 * Builds the events for project actions and project messages, filling in the project id, user and
 * action, and stamps each with the cluster id given at construction under the originator key. post
 * sets the event's timestamp from the given instant before handing the event to the event bus.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import java.time.Instant;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.cms7.services.eventbus.HippoEventBus;

/**
 * Marks each event with the cluster node it comes from, so that listeners on that node can skip
 * the cluster-wide copy of an event they already handled.
 */
public class ProjectEventServiceImpl implements ProjectEventService {

    /**
     * Application name of every event built here.
     */
    static final String APPLICATION = "projects";

    private final String clusterId;
    private final HippoEventBus hippoEventBus;

    public ProjectEventServiceImpl(final String clusterId, final HippoEventBus hippoEventBus) {
        this.clusterId = clusterId;
        this.hippoEventBus = hippoEventBus;
    }

    @Override
    public WpmEvent newInstance(final Project project, final String userId, final Enum<?> action) {
        // The action is the enum constant's name; a null project or a null action throws
        // NullPointerException here.
        return new WpmEvent(APPLICATION)
                .projectId(project.getId())
                .user(userId)
                .action(action.name())
                .set(WpmEvent.CLUSTER_ORIGINATOR, clusterId);
    }

    @Override
    public ProjectMessageEvent newInstance(final Message message) {
        // Copies the message's project id, creator and action string as they are.
        return new ProjectMessageEvent(APPLICATION)
                .projectId(message.getProjectId())
                .user(message.getCreatedBy())
                .action(message.getAction())
                .set(WpmEvent.CLUSTER_ORIGINATOR, clusterId);
    }

    @Override
    public void post(final HippoEvent<?> event, final Instant timestamp) {
        // Overwrites the event's timestamp with the instant in epoch milliseconds before posting;
        // an instant one second after the epoch becomes 1000.
        event.timestamp(timestamp.toEpochMilli());
        hippoEventBus.post(event);
    }
}
