package com.talvovia.cms7.services.wpm.project.observation;

import java.time.Instant;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import org.talvovia.cms7.event.HippoEvent;

/**
 * Creates the events of project actions and messages, and posts them on the event bus.
 */
public interface ProjectEventService {

    /**
     * The action is recorded by its constant name, so any enum type may be passed.
     */
    WpmEvent newInstance(Project project, String userId, Enum<?> action);

    /**
     * The message's project, creator and action become the event's project, user and action.
     */
    ProjectMessageEvent newInstance(Message message);

    /**
     * Posts the event as having happened at the given time.
     */
    void post(HippoEvent<?> event, Instant timestamp);
}
