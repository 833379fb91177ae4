// Stand-in for the host's workflow exception.
package org.hippoecm.repository.api;

public class WorkflowException extends Exception {

    public WorkflowException(final String message) {
        super(message);
    }

    public WorkflowException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public WorkflowException(final Throwable cause) {
        super(cause);
    }
}
