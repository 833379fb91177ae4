package com.talvovia.cms7.services.hst;

import javax.jcr.Node;

/**
 * The returned hash is a String; with both flags false only the node itself is hashed.
 */
public interface WorkspaceHasher {

    /**
     * Generates hash for given node, optionally including child items.
     *
     * @param node
     *            node to create hash for
     * @param includingProperties
     *            true to include properties
     * @param includeChildren
     *            true to include child items
     * @return hash generated
     */
    String hash(Node node, boolean includingProperties, boolean includeChildren) throws BranchException;

}
