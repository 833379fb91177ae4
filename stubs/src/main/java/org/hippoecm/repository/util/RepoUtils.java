// Stand-in for the host's repository helpers.
package org.hippoecm.repository.util;

import javax.jcr.Session;

public final class RepoUtils {

    private RepoUtils() {
    }

    /**
     * The id of this node of the cluster: the repository's cluster id descriptor, else "default".
     */
    public static String getClusterNodeId(final Session session) {
        final String id = session.getRepository().getDescriptor("jackrabbit.cluster.id");
        return id == null ? "default" : id;
    }
}
