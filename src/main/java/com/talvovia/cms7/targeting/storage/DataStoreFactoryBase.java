package com.talvovia.cms7.targeting.storage;

import java.io.Serializable;
import java.util.Map;

public interface DataStoreFactoryBase extends Serializable {

    /**
     * Initialize the service, use the properties if necessary
     */
    void initialize(Map<String, Object> properties) throws DataStoreCreationException;

    /**
     * Creates a new {@link StoreStateMonitor}
     */
    StoreStateMonitor createStoreStateMonitor() throws DataStoreCreationException;

    /**
     * A String identifying the store configuration; matching keys denote the same configuration
     */
    String getStoreCacheKey();
}
