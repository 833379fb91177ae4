/*
 * Checks how the consent cookie policy turns a request's cookie into a yes-or-no tracking decision
 * under configurations that name a cookie, an accepted value and a flag. The helper wires a mocked
 * configuration service for one request, adds a "_consent" cookie when a value is given, and asks
 * a fresh policy; the test walks through each combination.
 */
package com.talvovia.cms7.targeting;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ConsentCookieTrackingPolicyTest {

    static boolean allowed(TrackingConfiguration tracking, String cookieValue) {
        Configuration configuration = mock(Configuration.class);
        when(configuration.getTrackingConfiguration()).thenReturn(tracking);
        ConfigurationService service = mock(ConfigurationService.class);
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (cookieValue != null) {
            request.setCookies(new Cookie("_consent", cookieValue));
        }
        // The stub answers only for this exact request object, so the policy must look up its
        // configuration with the request it was given.
        when(service.getConfiguration(request)).thenReturn(configuration);
        return new ConsentCookieTrackingPolicy(service).trackingAllowed(request);
    }

    @Test
    void consentCookieDecidesTracking() {
        // With no cookie name configured, tracking is allowed even though the third argument is
        // true and no cookie is sent.
        assertEquals(true, allowed(new TrackingConfiguration(null, "yes", true), null));
        TrackingConfiguration optOut = new TrackingConfiguration("_consent", "yes", false);
        // With the third argument false a missing cookie allows tracking and only a non-matching
        // value refuses it; with it true, below, a missing cookie refuses it.
        assertEquals(true, allowed(optOut, null));
        assertEquals(true, allowed(optOut, "yes"));
        assertEquals(false, allowed(optOut, "no"));
        TrackingConfiguration optIn = new TrackingConfiguration("_consent", "yes", true);
        assertEquals(false, allowed(optIn, null));
        assertEquals(false, allowed(optIn, "no"));
        assertEquals(true, allowed(optIn, "yes"));
        // A null accepted value lets any cookie value through.
        assertEquals(true, allowed(new TrackingConfiguration("_consent", null, true), "anything"));
    }
}
