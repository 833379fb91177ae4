/*
 * Immutable holder for tracking cookie settings; each value is kept exactly as passed, nulls
 * included.
 */
package com.talvovia.cms7.targeting;

public class TrackingConfiguration {

    private final String cookieName;
    private final String cookieValue;
    private final Boolean optIn;

    public TrackingConfiguration(String cookieName, String cookieValue, Boolean optIn) {
        this.cookieName = cookieName;
        this.cookieValue = cookieValue;
        this.optIn = optIn;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    /**
     * Returns the boxed flag, so a null given to the constructor reaches callers and throws if
     * they unbox it.
     */
    public Boolean isOptIn() {
        return optIn;
    }
}
