/*
 * Creates a statistics store bound to the given node id.
 */
package com.talvovia.cms7.targeting.storage;

public interface StatisticsStoreFactory extends DataStoreFactoryBase {

    public StatisticsStore createStatisticsStore(String nodeId) throws DataStoreCreationException;

}
