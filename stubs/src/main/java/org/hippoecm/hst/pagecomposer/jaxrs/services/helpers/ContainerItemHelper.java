// Stand-in for the host's page-editor helper for container items: locks the container of an item for the session's user.
package org.hippoecm.hst.pagecomposer.jaxrs.services.helpers;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class ContainerItemHelper {

    private final LockHelper lockHelper = new LockHelper();

    public void lockContainer(final Node containerItem, final long versionStamp) throws RepositoryException {
        lockHelper.acquireLock(containerItem.getParent(), containerItem.getSession().getUserID(), versionStamp);
    }
}
