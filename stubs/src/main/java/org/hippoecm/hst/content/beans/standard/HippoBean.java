// Stand-in for the host's content bean: a repository node seen by the delivery tier.
package org.hippoecm.hst.content.beans.standard;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * In the HST, HippoBean is an interface; here it is a class wrapping one node.
 */
public class HippoBean {

    private final Node node;

    public HippoBean(final Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public String getPath() {
        try {
            return node.getPath();
        } catch (RepositoryException e) {
            return null;
        }
    }

    public String getIdentifier() {
        try {
            return node.getIdentifier();
        } catch (RepositoryException e) {
            return null;
        }
    }

    public boolean isHippoDocumentBean() {
        return this instanceof HippoDocumentBean;
    }
}
