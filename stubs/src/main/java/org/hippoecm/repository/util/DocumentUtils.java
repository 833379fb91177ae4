// Stand-in for the host's document helpers.
package org.hippoecm.repository.util;

import java.util.Optional;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.NodeNameCodec;

public final class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * The hippo:name of the node, else its decoded node name.
     */
    public static Optional<String> getDisplayName(final Node node) {
        try {
            if (node == null) {
                return Optional.empty();
            }
            return Optional.of(JcrUtils.getStringProperty(node, "hippo:name", NodeNameCodec.decode(node.getName())));
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }

    /**
     * The hippo:handle with the identifier, when the session can read it.
     */
    public static Optional<Node> getHandle(final String identifier, final Session session) {
        try {
            final Node node = session.getNodeByIdentifier(identifier);
            return node.isNodeType("hippo:handle") ? Optional.of(node) : Optional.empty();
        } catch (ItemNotFoundException e) {
            return Optional.empty();
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }
}
