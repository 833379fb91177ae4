// Stand-in for the host's unchecked wrapper of repository exceptions.
package org.hippoecm.hst.core.jcr;

public class RuntimeRepositoryException extends RuntimeException {

    public RuntimeRepositoryException(final Throwable cause) {
        super(cause);
    }

    public RuntimeRepositoryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
