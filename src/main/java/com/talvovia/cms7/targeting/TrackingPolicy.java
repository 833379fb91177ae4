package com.talvovia.cms7.targeting;

import javax.servlet.http.HttpServletRequest;

/**
 * Tracking policy. Allows to determine whether tracking must be allowed or not (honoring consent for instance)
 */
public interface TrackingPolicy {

    /**
     * Request attribute to indicate on a request whether tracking is enabled/allowed or not
     */
    String REQUEST_ATTRIBUTE_TRACKING_ENABLED = TrackingPolicy.class.getName() + ".isTracking";

    /**
     * Return true when tracking is allowed, false when not allowed.
     * Note that this method should most likely both return true or false (and not throw an exception) in case the
     * consent state cannot be determined: this is up to the implementation to determine what is best (for instance,
     * taking the configured default consent into account)
     * @param request the servlet request
     * @return true when tracking is allowed, false when not allowed
     */
    boolean trackingAllowed(final HttpServletRequest request);
}
