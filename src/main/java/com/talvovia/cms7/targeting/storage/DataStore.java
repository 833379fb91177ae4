package com.talvovia.cms7.targeting.storage;

/**
 * Common interface of the various data stores
 */
public interface DataStore {

    public void destroy();

}
