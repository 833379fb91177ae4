package com.talvovia.cms7.targeting.data;

/**
 * TrackingCookieTargetingData contains information about whether the visitor consents to tracking
 */
public interface TrackingCookieTargetingData extends TargetingData {

    /**
     * Whether the visitor allowed tracking; VisitorService sets the visitor cookie only when
     * consent allows it.
     */
    boolean getVisitorConsents();
    void setVisitorConsents(boolean visitorConsents);

}
