// Stand-in for the host's delivery-tier container exception.
package org.hippoecm.hst.core.container;

public class ContainerException extends Exception {

    public ContainerException(final String message) {
        super(message);
    }
}
