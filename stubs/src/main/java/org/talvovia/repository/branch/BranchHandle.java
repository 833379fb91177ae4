// Stand-in for the host's view of the variants of a document handle for one branch.
package org.talvovia.repository.branch;

import javax.jcr.Node;

public interface BranchHandle {

    String getBranchId();

    Node getPublished();

    Node getPublishedMaster();

    Node getUnpublished();

    Node getDraft();

    boolean isModified();

    boolean isMaster();

    boolean isLiveAvailable();

    boolean isPreviewAvailable();
}
