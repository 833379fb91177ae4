// Stand-in for the host's page-editor request context: the session and the configuration node a request addresses.
package org.hippoecm.hst.pagecomposer.jaxrs.services;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class PageComposerContextService {

    private final Session session;
    private final String requestConfigIdentifier;

    public PageComposerContextService(final Session session, final String requestConfigIdentifier) {
        this.session = session;
        this.requestConfigIdentifier = requestConfigIdentifier;
    }

    /**
     * The node the request addresses (by identifier, or by absolute path), when it has the expected type.
     */
    public Node getRequestConfigNode(final String expectedNodeType) throws RepositoryException {
        if (requestConfigIdentifier == null) {
            return null;
        }
        final Node node = requestConfigIdentifier.startsWith("/")
                ? session.getNode(requestConfigIdentifier) : session.getNodeByIdentifier(requestConfigIdentifier);
        return node.isNodeType(expectedNodeType) ? node : null;
    }
}
