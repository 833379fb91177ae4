/*
 * Receives persisted events of every category from the cluster and hands each one to the shared
 * counting filter, which decides whether it increments the counter service given at construction.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.repository.events.PersistedHippoEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterWideEventCounterListenerImpl implements PersistedHippoEventListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterWideEventCounterListenerImpl.class);

    private final EventsCounterService wpmEventsCounterService;

    ClusterWideEventCounterListenerImpl(final EventsCounterService wpmEventsCounterService) {

        log.debug("Initialize {}", ClusterWideEventCounterListenerImpl.class.getName());

        this.wpmEventsCounterService = wpmEventsCounterService;
    }

    @Override
    public String getEventCategory() {
        // listen to events of all categories; filtering happens in onHippoEvent
        return null;
    }

    @Override
    public String getChannelName() {
        // The class name serves as the channel name that identifies this listener.
        return ClusterWideEventCounterListenerImpl.class.getName();
    }

    @Override
    public boolean onlyNewEvents() {
       return true;
    }

    @Override
    public void onHippoEvent(final HippoEvent event) {
        log.debug("Received event category:{}, action:{}", event.category(), event.action());
        // The filter ignores events without an action and counts only project-related categories
        // or actions; the counter service absorbs repeated timestamps.
        EventsCounterServiceImpl.conditionallyTriggerEventsCounterService(event, wpmEventsCounterService);
    }
}
