/*
 * Receives events posted on the local Eventbus and feeds them through the same counting filter as
 * the cluster-wide listener.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalJvmEventCounterListenerImpl {

    private static final Logger log = LoggerFactory.getLogger(LocalJvmEventCounterListenerImpl.class);

    private final EventsCounterService wpmEventsCounterService;

    LocalJvmEventCounterListenerImpl(final EventsCounterService wpmEventsCounterService) {

        log.debug("Initialize {}", LocalJvmEventCounterListenerImpl.class.getName());

        this.wpmEventsCounterService = wpmEventsCounterService;
    }

    // receives hippo events from the Eventbus
    @Subscribe
    public void handleEvent(final HippoEvent event) {
        log.debug("Received event category:{}, action:{}", event.category(), event.action());
        // If both listeners share one counter service, an event arriving by both paths carries the
        // same timestamp and is counted once.
        EventsCounterServiceImpl.conditionallyTriggerEventsCounterService(event, wpmEventsCounterService);
    }

}
