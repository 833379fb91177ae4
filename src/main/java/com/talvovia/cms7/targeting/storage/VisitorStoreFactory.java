package com.talvovia.cms7.targeting.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface VisitorStoreFactory extends DataStoreFactoryBase {

    public VisitorStore createVisitorStore(ObjectMapper objectMapper) throws DataStoreCreationException;

    /**
     * Schedules the cleanup of visitors in the given store.
     */
    void scheduleVisitorCleanup(VisitorStore visitorStore);
}
