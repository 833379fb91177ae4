/*
 * Counts events that may affect projects, with duplicates removed by timestamp. process remembers
 * recent timestamps in a 1024-entry FIFO buffer and increments a LongAdder only for a timestamp
 * not in that buffer. The static conditionallyTriggerEventsCounterService filter is shared by the
 * local and cluster-wide listeners and decides which events reach process.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowAction;

import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.talvovia.cms7.event.HippoEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default implementation for {@link EventsCounterService}
  */
public class EventsCounterServiceImpl implements EventsCounterService {

    private static final Logger log = LoggerFactory.getLogger(EventsCounterServiceImpl.class);

    private final LongAdder wpmEventsCounter = new LongAdder();
    // recently processed timestamps, so that a repeated timestamp is counted only once
    final CircularFifoBuffer alreadyProcessed = new CircularFifoBuffer(1024);

    public EventsCounterServiceImpl() {
        wpmEventsCounter.reset();
    }

    @Override
    public long process(final long timestamp) {
        // The contains-then-add check must be atomic; otherwise two threads with the same
        // timestamp could both increment.
        synchronized (this) {
            if (alreadyProcessed.contains(timestamp)) {
                log.debug("Skip already processed timestamp '{}'", timestamp);
            } else {
                // Once the buffer holds 1024 entries, adding evicts the oldest, so a timestamp
                // seen long ago would be counted again.
                alreadyProcessed.add(timestamp);
                wpmEventsCounter.increment();
            }
        }
        // Read outside the lock, so the returned sum may already include increments from
        // concurrent calls.
        return get();
    }

    @Override
    public long get() {
        return wpmEventsCounter.sum();
    }

    static void conditionallyTriggerEventsCounterService(final HippoEvent event, final EventsCounterService wpmEventsCounterService) {
        final String action = event.action();
        final String category = event.category();
        // An event without an action is never counted, whatever its category.
        if (action == null) {
            log.debug("Event for category '{}' does NOT count for the wpmEventsCounterService because it is NOT a wpm event", category);
            return;
        }
        // For example, a channel-manager event with any action counts, while another category
        // counts only if its action is in one of the two WPM action sets.
        if (isProjectRelatedCategory(category) || isProjectRelatedAction(action)) {
            log.debug("Event for category '{}' and action '{}' counts for the wpmEventsCounterService because is an " +
                    "event that might impact projects", event.category(), action);
            wpmEventsCounterService.process(event.timestamp());
        } else {
            log.debug("Event for category '{}' and action '{}' does NOT count for the wpmEventsCounterService because " +
                    "it is NOT an event that impacts projects", category, action);
        }
    }

    private static boolean isProjectRelatedAction(final String action) {
        return WpmDocumentWorkflowAction.WPM_SPECIFIC_ACTIONS_SET.contains(action)
                || WpmDocumentWorkflowAction.PROJECT_DOCUMENT_ACTIONS_SET.contains(action);
    }

    private static boolean isProjectRelatedCategory(final String category) {
        // wpm events and channel manager events
        return "hippo-addon-wpm".equals(category) || "channel-manager".equals(category);
    }
}
