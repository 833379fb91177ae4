/*
 * Records whether the visitor consents to tracking. Consent is re-checked on every request through
 * the inherited isTrackingEnabled, and the stored consent flag is overwritten each time.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.TrackingCookieTargetingDataImpl;

import javax.servlet.http.HttpServletRequest;

public class TrackingCookieCollector extends AbstractCollector<TrackingCookieTargetingDataImpl, Boolean> {


    public TrackingCookieCollector(String id) {
        super(id);
    }

    @Override
    public Boolean getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, TrackingCookieTargetingDataImpl previousTargetingData) {
        // Ignores the visit flags and earlier data, so consent changes show up on the very next
        // request.
        return isTrackingEnabled(request);
    }

    @Override
    public TrackingCookieTargetingDataImpl updateTargetingData(TrackingCookieTargetingDataImpl targetingData, Boolean visitorConsents) throws IllegalArgumentException {
        if (targetingData == null) {
            targetingData = new TrackingCookieTargetingDataImpl(getId());
        }
        // Overwrites rather than combines, so the stored value always reflects the latest request.
        targetingData.setVisitorConsents(visitorConsents);
        return targetingData;
    }
}
