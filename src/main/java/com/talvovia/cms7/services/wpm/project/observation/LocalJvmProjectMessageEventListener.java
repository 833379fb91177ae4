package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import org.talvovia.cms7.services.eventbus.Subscribe;

/**
 * Passes project message events from the local Eventbus to the {@link ProjectMessageEventHandler}
 */
public class LocalJvmProjectMessageEventListener {

    private final ProjectMessageEventHandler projectMessageEventHandler;

    /**
     * Unlike the cluster-wide listener, the handler is not checked for null here.
     */
    LocalJvmProjectMessageEventListener(final ProjectMessageEventHandler projectMessageEventHandler) {
        this.projectMessageEventHandler = projectMessageEventHandler;
    }

    // receives project message events from the Eventbus
    @Subscribe
    public void handleEvent(final ProjectMessageEvent event) {
        projectMessageEventHandler.handle(event);
    }

}
