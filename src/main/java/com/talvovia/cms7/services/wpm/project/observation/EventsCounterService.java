package com.talvovia.cms7.services.wpm.project.observation;

/**
 * Counts HippoEvents. An event whose timestamp was already processed recently is counted only once.
 */
public interface EventsCounterService {

    /**
     * Increase the counter unless the timestamp was already processed
     * @param timestamp the timestamp of the event
     * @return the current count
     */
    long process(long timestamp);

    /**
     * @return the current count
     */
    long get();

}
