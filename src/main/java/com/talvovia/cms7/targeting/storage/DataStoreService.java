/*
 * Gives access to the four stores: visitor, request log, statistics and visit.
 */
package com.talvovia.cms7.targeting.storage;

public interface DataStoreService {

    public VisitorStore getVisitorStore();
    public RequestLogStore getRequestLogStore();
    public StatisticsStore getStatisticsStore();
    public VisitStore getVisitStore();

}
