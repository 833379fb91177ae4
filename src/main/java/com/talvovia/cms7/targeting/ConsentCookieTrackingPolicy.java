package com.talvovia.cms7.targeting;

import javax.servlet.http.HttpServletRequest;

/**
 * Tracking decided by the consent cookie of the tracking configuration: without a cookie name
 * configured tracking is allowed. Consent is the cookie holding the configured value, or any value
 * when none is configured. With opt-in tracking needs consent; without, it is allowed unless the
 * cookie is there with another value.
 */
public class ConsentCookieTrackingPolicy implements TrackingPolicy {

    private final ConfigurationService configurationService;

    public ConsentCookieTrackingPolicy(final ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean trackingAllowed(final HttpServletRequest request) {
        final TrackingConfiguration tracking = configurationService.getConfiguration(request).getTrackingConfiguration();
        if (tracking == null || tracking.getCookieName() == null) {
            return true;
        }
        final String value = VisitorServiceImpl.getCookieValue(request, tracking.getCookieName());
        // Consent needs a non-empty cookie, because getCookieValue returns null for an empty
        // value. That value must equal the configured value, or can be anything when no value is
        // configured.
        final boolean consent = value != null && (tracking.getCookieValue() == null || tracking.getCookieValue().equals(value));
        // With opt-in, only consent allows tracking. Without it, a missing cookie also allows
        // tracking, but a cookie holding another value refuses it.
        return consent || (!Boolean.TRUE.equals(tracking.isOptIn()) && value == null);
    }
}
