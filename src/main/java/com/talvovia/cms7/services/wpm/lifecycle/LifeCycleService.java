package com.talvovia.cms7.services.wpm.lifecycle;

/**
 * Performs the transitions of one life cycle on the items it owns.
 */
public interface LifeCycleService {

    /**
     * WpmLifeCycleServiceImpl calls this first and hands the transition to the first service that
     * returns true.
     */
    boolean accepts(String transition);

    /**
     * @param transition the transition name
     * @param businessKey the business key of the item
     * @param externalId the id of the external process that requests the transition, or null
     */
    void transition(String transition, String businessKey, String externalId) throws LifeCycleException;
}
