// Stand-in for the host's view of a document variant node.
package org.talvovia.repository.documentworkflow;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.JcrUtils;

public class DocumentVariant {

    private final Node node;

    public DocumentVariant(final Node node) {
        this.node = node;
    }

    /**
     * Whether the variant holds the content of the given branch; a variant without branch id holds master.
     */
    public boolean isBranch(final String branchId) throws RepositoryException {
        return branchId.equals(JcrUtils.getStringProperty(node, "hippo:branchId", "master"));
    }
}
