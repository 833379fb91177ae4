package com.talvovia.cms7.services.wpm.project.observation;

import java.util.Set;

/**
 * Interface for firing events to the content editors.
 */
public interface CmsContentEditorNotifier {

    /**
     * Dispatch events to the content editors
     * @param itemIds ids of the items for which an event should be fired
    */
    void dispatchEvents(final Set<String> itemIds);

}
