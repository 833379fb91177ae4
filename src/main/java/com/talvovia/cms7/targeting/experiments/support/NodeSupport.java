package com.talvovia.cms7.targeting.experiments.support;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

public class NodeSupport {

    /**
     * Navigates to the node with the given {@code childNodeName} as a child node of the {@code parent} node.
     * If the node does not exist yet, it is created with the give {@code primaryNodeType}.
     */
    public static Node getOrCreateChildNode(final Node parent,
                                            final String childNodeName,
                                            final String primaryNodeType) throws RepositoryException {
        // Only a missing child leads to creation; any other repository error propagates. A created
        // node stays unsaved until the caller saves the session.
        try {
            return parent.getNode(childNodeName);
        } catch (PathNotFoundException e) {
            return parent.addNode(childNodeName, primaryNodeType);
        }
    }

}
