/*
 * Stores visitor data one at a time or in batches, reads one visitor's data, lists the latest
 * visitors from a timestamp, and supports deleting expired data.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.VisitorData;

import java.util.List;
import java.util.Map;

public interface VisitorStore extends DataStore, DataExpirationEnabledStore {

    public void storeVisitorData(String visitorId, VisitorData visitorData)
            throws DataStoreTimeoutException, DataStoreMergeException;

    /**
     * Both writes can throw the unchecked DataStoreMergeException as well as timeouts.
     */
    public void storeVisitorData(List<String> visitorId, List<VisitorData> visitorData)
            throws DataStoreTimeoutException, DataStoreMergeException;

    public VisitorData retrieveVisitorData(String visitorId) throws DataStoreTimeoutException;

    public Map<String, VisitorData> retrieveLatestVisitors(long timestamp, int limit);

}
