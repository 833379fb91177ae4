package com.talvovia.cms7.targeting.data;

import java.util.Collection;

/**
 * Contains information related to the visitor's previous visits to the site.
 */
public interface VisitsTargetingData extends TargetingData {

    /**
     * Enumerates all the prior visit ids that this visitor has previously used.
     *
     * @return the {@link Collection} of prior visit ids.
     */
    Collection<Long> getVisits();

    /**
     * Add this visit to the visit log.
     *
     * @param visit the new visit id
     */
    void add(Long visit);

    /**
     * Returns the number of prior visits that this visitor has made.
     *
     * @return the number of prior visits.
     */
    int size();

}
