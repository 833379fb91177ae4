/*
 * Holds one flag telling whether the visitor has been seen before; it reads false until
 * setReturningVisitor changes it.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReturningVisitorTargetingDataImpl extends AbstractTargetingData implements ReturningVisitorTargetingData {

    /**
     * Initialised false, so a freshly constructed object reports a first-time visitor.
     */
    private boolean isReturningVisitor = false;

    @JsonCreator
    public ReturningVisitorTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

    @Override
    public boolean isReturningVisitor() {
        return isReturningVisitor;
    }

    public void setReturningVisitor(final boolean returningVisitor) {
        isReturningVisitor = returningVisitor;
    }
}
