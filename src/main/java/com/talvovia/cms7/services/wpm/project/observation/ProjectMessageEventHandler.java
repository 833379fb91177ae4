/*
 * Filters project message events by their action name. For each accepted event, it tells the
 * shared ProjectMessageEventCounter that a message was added to the event's project. Any other
 * action is only logged as a warning, and nothing is counted.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMessageEventHandler  {

    private static final Logger log = LoggerFactory.getLogger(ProjectMessageEventHandler.class);

    private final ProjectMessageEventCounter projectMessageEventCounter;
    /**
     * Holds plain name strings, so the three addMessage constants from Action, ChannelAction and
     * DocumentAction collapse into a single "addMessage" entry. An event with that action matches
     * whichever enum produced it.
     */
    private final Set<String> messageRelatedActions = Stream.of(
            Action.addMessage,
            ChannelAction.addMessage,
            ChannelAction.rejectChannel,
            ChannelAction.deleteChannel,
            DocumentAction.addMessage,
            DocumentAction.rejectDocument,
            Action.addChannel,
            Action.startCampaign,
            Action.stopCampaign,
            Action.reintegrateProject
    ).map(Enum::name).collect(Collectors.toSet());

    ProjectMessageEventHandler(final ProjectMessageEventCounter projectMessageEventCounter) {
        this.projectMessageEventCounter = projectMessageEventCounter;
    }

    public void handle(final ProjectMessageEvent event) {
        final String action = event.action();

        // Matching is an exact string comparison against the enum names, so an action that differs
        // in case goes to the warning branch.
        if(messageRelatedActions.contains(action)) {
            projectMessageEventCounter.messageAdded(event.projectId());
        } else {
            log.warn("{} contains an unexpected action: '{}', only the following actions are expected: {}", event,
                    action, messageRelatedActions);
        }
    }
}
