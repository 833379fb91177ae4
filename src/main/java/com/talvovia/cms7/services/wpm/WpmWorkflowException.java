/*
 * Unchecked exception that the channel lock and unlock methods declare when the workflow service
 * is unavailable; constructors forward message, cause or both.
 */
package com.talvovia.cms7.services.wpm;

public class WpmWorkflowException extends RuntimeException {

    public WpmWorkflowException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public WpmWorkflowException(final String message) {
        super(message);
    }

    public WpmWorkflowException(final Throwable cause) {
        super(cause);
    }
}
