package com.talvovia.cms7.targeting.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface RequestLogStoreFactory extends DataStoreFactoryBase {

    public RequestLogStore createRequestLogStore(ObjectMapper objectMapper) throws DataStoreCreationException;

    /**
     * Schedules the cleanup of request logs in the given store.
     */
    void scheduleRequestLogCleanup(RequestLogStore requestLogStore);
}
