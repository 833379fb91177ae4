/*
 * Base for targeting data classes; holds the collector id set once at construction and never
 * changed.
 */
package com.talvovia.cms7.targeting.data;

public abstract class AbstractTargetingData implements TargetingData {

    private final String collectorId;

    protected AbstractTargetingData(final String collectorId) {
        this.collectorId = collectorId;
    }

    public String getCollectorId() {
        return collectorId;
    }

}
