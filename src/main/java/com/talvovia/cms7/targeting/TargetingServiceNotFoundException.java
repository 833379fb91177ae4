/*
 * Checked subtype of TargetingException, so handlers for that type also catch it.
 */
package com.talvovia.cms7.targeting;

public class TargetingServiceNotFoundException extends TargetingException {

    public TargetingServiceNotFoundException(final String message) {
        super(message);
    }

    public TargetingServiceNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
