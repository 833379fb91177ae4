// Stand-in for the host's page-editor locks: a container is locked for one user through hst:lockedby.
package org.hippoecm.hst.pagecomposer.jaxrs.services.helpers;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientError;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.repository.util.JcrUtils;

public class LockHelper {

    /**
     * Locks the node for the user; a lock of another user is refused, and so is a versionStamp
     * (when not 0) that differs from the node's last modification.
     */
    public void acquireLock(final Node node, final String userId, final long versionStamp) throws RepositoryException {
        final String lockedBy = JcrUtils.getStringProperty(node, "hst:lockedby", null);
        if (lockedBy != null && !lockedBy.equals(userId)) {
            throw new ClientException("'" + node.getPath() + "' is locked by '" + lockedBy + "'", ClientError.UNKNOWN);
        }
        final Calendar lastModified = JcrUtils.getDateProperty(node, "hst:lastmodified", null);
        if (versionStamp != 0 && lastModified != null && lastModified.getTimeInMillis() != versionStamp) {
            throw new ClientException("'" + node.getPath() + "' has been changed by someone else", ClientError.UNKNOWN);
        }
        if (lockedBy == null) {
            node.setProperty("hst:lockedby", userId);
            node.setProperty("hst:lockedon", Calendar.getInstance());
        }
    }

    public void unlock(final Node node) throws RepositoryException {
        for (String property : new String[]{"hst:lockedby", "hst:lockedon"}) {
            if (node.hasProperty(property)) {
                node.getProperty(property).remove();
            }
        }
    }
}
