/*
 * VisitStore that keeps nothing: stores and deletes do nothing, a single-visit lookup returns
 * null, bulk lookups, intervals and serving data return empty collections, and no expiration job
 * name is given.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.Experiment;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DummyVisitStore implements VisitStore {

    @Override
    public void storeVisit(final Visit visit) {
    }

    @Override
    public void storeVisits(final Collection<Visit> visits) {
    }

    @Override
    public Visit getVisit(final String visitId) throws InterruptedException, DataStoreException {
        // A missing visit is signalled by null rather than an exception, whereas getVisits returns
        // an empty map for any ids.
        return null;
    }

    @Override
    public Map<String, Visit> getVisits(final Collection<String> visitIds) throws InterruptedException, DataStoreException {
        return Collections.emptyMap();
    }

    @Override
    public List<Visit> retrieveInterval(final long fromInclusive, final long toExclusive, final int limit) throws InterruptedException, DataStoreException {
        return Collections.emptyList();
    }

    @Override
    public List<Bucket> getServingData(final Experiment experiment, final int maxBuckets) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void deleteExpired() {
    }

    @Override
    public String getExpirationJobName() {
        // Returns null rather than a name because there is no expiration work here.
        return null;
    }

}
