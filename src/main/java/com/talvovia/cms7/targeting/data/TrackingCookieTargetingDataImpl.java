/*
 * Holds one consent flag, false until setVisitorConsents sets it.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackingCookieTargetingDataImpl extends AbstractTargetingData implements TrackingCookieTargetingData {

    /**
     * Has no access modifier, so code in this package can set it without the setter.
     */
    boolean visitorConsents;

    @JsonCreator
    public TrackingCookieTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

    @Override
    public boolean getVisitorConsents() {
        return visitorConsents;
    }

    public void setVisitorConsents(boolean visitorConsents) {
        this.visitorConsents = visitorConsents;
    }

}
