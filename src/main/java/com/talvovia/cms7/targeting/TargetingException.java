/*
 * Checked exception whose constructors pass the message, and optionally a cause, to Exception.
 */
package com.talvovia.cms7.targeting;

public class TargetingException extends Exception {

    public TargetingException(final String message) {
        super(message);
    }

    public TargetingException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
