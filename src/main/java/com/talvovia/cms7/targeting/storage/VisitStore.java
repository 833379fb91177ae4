/*
 * Persists visits singly or in bulk, looks them up by id or time interval, runs visit queries, and
 * returns bucketed serving data for an experiment.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface VisitStore extends DataStore, DataExpirationEnabledStore {

    void storeVisit(Visit visit);

    void storeVisits(Collection<Visit> visits);

    /**
     * Stores that do not override this answer every query with VisitResult.EMPTY.
     */
    default VisitResult execute(VisitQuery query) {
        return VisitResult.EMPTY;
    }

    Visit getVisit(final String id) throws InterruptedException, DataStoreException;

    Map<String, Visit> getVisits(final Collection<String> ids) throws InterruptedException, DataStoreException;

    List<Visit> retrieveInterval(long start, long end, int limit)
            throws InterruptedException, DataStoreException;

    /**
     * Unlike the other reads, this one throws IOException rather than DataStoreException or
     * InterruptedException.
     */
    List<Bucket> getServingData(Experiment experiment, int nrOfBuckets) throws IOException;
}
