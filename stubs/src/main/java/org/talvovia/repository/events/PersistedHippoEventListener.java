// Stand-in for the host's listener of persisted (cluster-wide) events of a category.
package org.talvovia.repository.events;

import org.talvovia.cms7.event.HippoEvent;

public interface PersistedHippoEventListener {

    /**
     * The category listened to; null means all categories.
     */
    String getEventCategory();

    String getChannelName();

    boolean onlyNewEvents();

    void onHippoEvent(HippoEvent event);
}
