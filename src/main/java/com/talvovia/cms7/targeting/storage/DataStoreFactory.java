/*
 * Single factory type covering visitor, request-log, statistics and visit store creation.
 */
package com.talvovia.cms7.targeting.storage;

public interface DataStoreFactory extends VisitorStoreFactory, RequestLogStoreFactory, StatisticsStoreFactory,
        VisitStoreFactory {}
