// Stand-in for the host's document bean: a content bean backed by a document variant node.
package org.hippoecm.hst.content.beans.standard;

import javax.jcr.Node;

public class HippoDocumentBean extends HippoBean {

    public HippoDocumentBean(final Node node) {
        super(node);
    }
}
