/*
 * Mutable bean pairing one collector's id with that collector's targeting data and a flag saying
 * whether the data was altered. It can be filled field by field through the no-argument
 * constructor and setters, or in one step through the three-argument constructor.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.data.TargetingData;

public class AlterEgoTargetingDataRepresentation {

    private String collectorId;
    private TargetingData data;
    /**
     * The accessors are named isAltered and setAltered, so under JavaBeans naming the property is
     * called altered, not isAltered.
     */
    private boolean isAltered;

    public AlterEgoTargetingDataRepresentation() {
    }

    public AlterEgoTargetingDataRepresentation(final String collectorId, final TargetingData data, final boolean isAltered) {
        this.collectorId = collectorId;
        this.data = data;
        this.isAltered = isAltered;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(final String collectorId) {
        this.collectorId = collectorId;
    }

    public TargetingData getData() {
        return data;
    }

    public void setData(final TargetingData data) {
        this.data = data;
    }

    public boolean isAltered() {
        return isAltered;
    }

    public void setAltered(final boolean altered) {
        isAltered = altered;
    }
}
