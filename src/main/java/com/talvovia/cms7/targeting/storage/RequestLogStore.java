/*
 * Stores request log entries singly or in batches, reads them per visit or by time interval, and
 * supports deleting expired entries.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.RequestLogEntry;

import java.util.List;

public interface RequestLogStore extends DataStore, DataExpirationEnabledStore {

    public void storeLogEntry(RequestLogEntry entry) throws DataStoreTimeoutException;

    public void storeLogEntries(List<RequestLogEntry> entries) throws DataStoreTimeoutException;

    public Iterable<RequestLogEntry> retrieveLogEntries(
            final String visitId, final long start, final int limit);

    /**
     * Interval reads declare InterruptedException besides store failures, so callers must handle
     * both.
     */
    List<RequestLogEntry> retrieveInterval(long start, long end, int limit)
            throws DataStoreException, InterruptedException;

    long getFirstRequestTime() throws DataStoreException, InterruptedException;

}
