// Stand-in for the host's branch handle: the variants of a handle for one branch, read from the handle's children.
package org.talvovia.repository.documentworkflow;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.repository.branch.BranchHandle;

public class BranchHandleImpl implements BranchHandle {

    private final String branchId;
    private final Node published;
    private final Node unpublished;
    private final Node draft;

    public BranchHandleImpl(final String branchId, final Node handle) throws WorkflowException {
        this.branchId = branchId;
        try {
            published = variant(handle, "published", "master");
            unpublished = variant(handle, "unpublished", branchId);
            draft = variant(handle, "draft", null);
        } catch (RepositoryException e) {
            throw new WorkflowException("Cannot read handle", e);
        }
    }

    /**
     * The handle's variant in the state, of the branch when given (a variant without branch id is master).
     */
    static Node variant(final Node handle, final String state, final String branchId) throws RepositoryException {
        for (Node child : new NodeIterable(handle.getNodes())) {
            if (state.equals(JcrUtils.getStringProperty(child, "hippostd:state", null))
                    && (branchId == null || branchId.equals(JcrUtils.getStringProperty(child, "hippo:branchId", "master")))) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String getBranchId() {
        return branchId;
    }

    @Override
    public Node getPublished() {
        return isMaster() ? published : null;
    }

    @Override
    public Node getPublishedMaster() {
        return published;
    }

    @Override
    public Node getUnpublished() {
        return unpublished;
    }

    @Override
    public Node getDraft() {
        return draft;
    }

    @Override
    public boolean isModified() {
        try {
            if (unpublished == null) {
                return false;
            }
            final java.util.Calendar modified = JcrUtils.getDateProperty(unpublished, "hippostdpubwf:lastModificationDate", null);
            final java.util.Calendar publishedAt = published == null ? null
                    : JcrUtils.getDateProperty(published, "hippostdpubwf:lastModificationDate", null);
            return publishedAt == null || (modified != null && modified.after(publishedAt));
        } catch (RepositoryException e) {
            return false;
        }
    }

    @Override
    public boolean isMaster() {
        return "master".equals(branchId);
    }

    @Override
    public boolean isLiveAvailable() {
        return published != null;
    }

    @Override
    public boolean isPreviewAvailable() {
        return unpublished != null;
    }
}
