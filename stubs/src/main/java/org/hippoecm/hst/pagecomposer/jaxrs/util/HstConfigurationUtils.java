// Stand-in for the host's page-editor configuration helpers.
package org.hippoecm.hst.pagecomposer.jaxrs.util;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public final class HstConfigurationUtils {

    private HstConfigurationUtils() {
    }

    public static void persistChanges(final Session session) throws RepositoryException {
        session.save();
    }
}
