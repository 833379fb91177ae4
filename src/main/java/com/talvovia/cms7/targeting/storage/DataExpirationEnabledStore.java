package com.talvovia.cms7.targeting.storage;

/**
 * Data stores implementing this interface support deleting obsolete data
 * through {@link #deleteExpired()}.
 */
public interface DataExpirationEnabledStore {

    void deleteExpired();
    String getExpirationJobName();

}
