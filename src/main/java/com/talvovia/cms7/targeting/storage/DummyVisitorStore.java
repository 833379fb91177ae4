/*
 * VisitorStore that drops visitor data, whether single or batched, returns null for any visitor
 * lookup and an empty map for latest visitors, and names no expiration job.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.VisitorData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DummyVisitorStore implements VisitorStore {

    @Override
    public void storeVisitorData(final String visitorId, final VisitorData visitorData) {

    }

    @Override
    public void storeVisitorData(final List<String> visitorIds, final List<VisitorData> visitorDatas) throws DataStoreTimeoutException {

    }

    @Override
    public VisitorData retrieveVisitorData(final String visitorId) {
        return null;
    }

    @Override
    public Map<String, VisitorData> retrieveLatestVisitors(final long fromTimestamp, int limit) {
        // The map is empty whatever fromTimestamp and limit are, including a zero or negative
        // limit.
        return Collections.emptyMap();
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
