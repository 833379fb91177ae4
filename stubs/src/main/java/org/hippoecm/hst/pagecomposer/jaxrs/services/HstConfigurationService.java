// Stand-in for the host's page-editor configuration service: finds the containers of a site configuration.
package org.hippoecm.hst.pagecomposer.jaxrs.services;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.NodeIterable;

public class HstConfigurationService {

    /**
     * All hst:containercomponent nodes below the configuration path.
     */
    public List<Node> getContainerNodes(final Session session, final String configurationPath) throws RepositoryException {
        final List<Node> containers = new ArrayList<>();
        if (session.nodeExists(configurationPath)) {
            collect(session.getNode(configurationPath), containers);
        }
        return containers;
    }

    private static void collect(final Node node, final List<Node> containers) throws RepositoryException {
        if (node.isNodeType("hst:containercomponent")) {
            containers.add(node);
            return;
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            collect(child, containers);
        }
    }
}
