/*
 * Implements RequestLogStore without keeping anything: stores and deletes do nothing, reads return
 * empty lists, getFirstRequestTime returns -1 and the expiration job name is null.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.RequestLogEntry;

import java.util.Collections;
import java.util.List;

public final class DummyRequestLogStore implements RequestLogStore {

    @Override
    public void storeLogEntry(final RequestLogEntry entry) {
    }

    @Override
    public void storeLogEntries(final List<RequestLogEntry> logEntries) throws DataStoreTimeoutException {
    }

    @Override
    public Iterable<RequestLogEntry> retrieveLogEntries(final String visitorId, final long toTimestamp, final int limit) {
        return Collections.emptyList();
    }

    @Override
    public List<RequestLogEntry> retrieveInterval(final long fromTimestamp, final long toTimestamp, int limit) {
        return Collections.emptyList();
    }

    /**
     * Returns -1 in place of a timestamp because no request time exists here.
     */
    public long getFirstRequestTime() throws DataStoreException, InterruptedException {
        return -1;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void deleteExpired() {
    }

    @Override
    public String getExpirationJobName() {
        return null;
    }

}
