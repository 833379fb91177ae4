/*
 * Unchecked exception for failures of external process operations; the constructors forward
 * message, cause, or both to RuntimeException.
 */
package com.talvovia.cms7.services.bpm;

public class ExternalProcessException extends RuntimeException {

    public ExternalProcessException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ExternalProcessException(final String message) {
        super(message);
    }

    public ExternalProcessException(final Throwable cause) {
        super(cause);
    }
}
