/*
 * Unchecked exception for visitor service failures, so callers need not declare it; each
 * constructor passes its message and cause straight to RuntimeException.
 */
package com.talvovia.cms7.targeting;

public class VisitorServiceException extends RuntimeException {

    public VisitorServiceException(final String message) {
        super(message);
    }

    public VisitorServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public VisitorServiceException(final Throwable cause) {
        super(cause);
    }
}
