/*
 * Holds one day-of-week number for the visitor's last visit, set after Jackson builds the object
 * from its collectorId.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DayOfWeekTargetingDataImpl extends AbstractTargetingData implements DayOfWeekTargetingData {

    /**
     * Stays 0 until the setter runs; the setter accepts any int without a range check.
     */
    private int lastVisitDayOfWeek;

    @JsonCreator
    public DayOfWeekTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

    public void setLastVisitDayOfWeek(final int lastVisitDayOfWeek) {
        this.lastVisitDayOfWeek = lastVisitDayOfWeek;
    }

    @Override
    public int getLastVisitDayOfWeek() {
        return lastVisitDayOfWeek;
    }
}
