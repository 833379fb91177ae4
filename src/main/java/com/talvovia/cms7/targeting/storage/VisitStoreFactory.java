/*
 * Creates visit stores and schedules cleanup of visits in them.
 */
package com.talvovia.cms7.targeting.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface VisitStoreFactory extends DataStoreFactoryBase {

    /**
     * Unless a factory overrides this, creating a visit store always fails with
     * DataStoreCreationException carrying this message.
     */
    default VisitStore createVisitStore(ObjectMapper objectMapper) throws DataStoreCreationException {
        String message = "This StoreFactory does not support creating a VisitStore, please use Elasticsearch";
        throw new DataStoreCreationException(message);
    }

    /**
     * Schedules the cleanup of visits in the given store.
     */
    void scheduleVisitCleanup(VisitStore visitStore);
}
