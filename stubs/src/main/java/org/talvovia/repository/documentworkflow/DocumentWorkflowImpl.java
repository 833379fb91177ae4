// Stand-in for the host's document workflow: edits, branches, reintegrates and publishes the variants of a
// hippo:handle. Variants are the handle's children with hippostd:state draft, unpublished or published; a branch's
// content is an extra unpublished variant with hippo:branchId, and the handle lists its branches in hippo:branches.
package org.talvovia.repository.documentworkflow;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.hippoecm.repository.api.WorkflowAction;
import org.hippoecm.repository.api.WorkflowContext;
import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.JcrUtils;

public class DocumentWorkflowImpl implements DocumentWorkflow {

    private static final String MASTER = "master";

    private Node node;
    private WorkflowContext workflowContext;

    public DocumentWorkflowImpl() throws RemoteException {
    }

    /**
     * Called by the host's workflow manager before the workflow is handed out.
     */
    public void setup(final Node handle, final WorkflowContext context) {
        this.node = handle;
        this.workflowContext = context;
    }

    @Override
    public Node getNode() {
        return node;
    }

    protected WorkflowContext getWorkflowContext() {
        return workflowContext;
    }

    private List<String> branches() throws RepositoryException {
        return new ArrayList<>(Arrays.asList(JcrUtils.getMultipleStringProperty(node, "hippo:branches", new String[0])));
    }

    @Override
    public Map<String, Serializable> hints(final String branchId) throws WorkflowException {
        try {
            // Only these seven actions get hints here, each mapped to a Boolean; the host's
            // document workflow also gives hints for other actions, such as publish, depublish,
            // copy and move.
            final Map<String, Serializable> hints = new HashMap<>();
            final boolean master = MASTER.equals(branchId);
            final boolean exists = master || branches().contains(branchId);
            final Node draft = BranchHandleImpl.variant(node, "draft", null);
            final String holder = draft == null ? null : JcrUtils.getStringProperty(draft, "hippostd:holder", null);
            final boolean mine = holder != null && holder.equals(workflowContext.getUserIdentity());
            hints.put("obtainEditableInstance", exists && (holder == null || mine));
            hints.put("commitEditableInstance", mine);
            hints.put("disposeEditableInstance", mine);
            hints.put("branch", !exists);
            hints.put("removeBranch", exists && !master);
            hints.put("publishBranch", exists && holder == null);
            hints.put("delete", master && holder == null && branches().isEmpty());
            return hints;
        } catch (RepositoryException e) {
            throw new WorkflowException("Cannot read document", e);
        }
    }

    @Override
    public Object triggerAction(final WorkflowAction action) throws WorkflowException {
        if (!(action instanceof DocumentWorkflowAction)) {
            throw new WorkflowException("Unsupported action " + action);
        }
        final DocumentWorkflowAction documentAction = (DocumentWorkflowAction) action;
        final Serializable branchPayload = documentAction.getEventPayload().get(DocumentWorkflowAction.DocumentPayloadKey.BRANCH_ID.getKey());
        final String branchId = branchPayload == null ? MASTER : branchPayload.toString();
        final String name = documentAction.getAction();
        if (!Boolean.TRUE.equals(hints(branchId).get(name))) {
            throw new WorkflowException("Action '" + name + "' is not allowed on branch '" + branchId + "'");
        }
        try {
            Node result = null;
            switch (name) {
                case "branch":
                    branch(branchId);
                    break;
                case "removeBranch":
                    removeBranch(branchId);
                    return null;
                case "obtainEditableInstance":
                    result = obtainEditableInstance(branchId);
                    break;
                case "commitEditableInstance":
                    commitEditableInstance();
                    break;
                case "disposeEditableInstance":
                    BranchHandleImpl.variant(node, "draft", null).remove();
                    break;
                case "publishBranch":
                    publish(branchId);
                    break;
                case "delete":
                    node.remove();
                    break;
                default:
                    throw new WorkflowException("Unknown action " + name);
            }
            node.getSession().save();
            return result;
        } catch (RepositoryException e) {
            throw new WorkflowException("Action '" + name + "' failed", e);
        }
    }

    private void branch(final String branchId) throws RepositoryException {
        final Node master = BranchHandleImpl.variant(node, "unpublished", MASTER);
        // In this stub each branch gets its own unpublished variant beside master's; the host's
        // workflow keeps a single unpublished variant and stores the other branches' content in
        // its version history.
        final Node copy = copyVariant(master, "unpublished");
        copy.setProperty("hippo:branchId", branchId);
        final List<String> branches = branches();
        branches.add(branchId);
        node.setProperty("hippo:branches", branches.toArray(new String[0]));
    }

    private Node obtainEditableInstance(final String branchId) throws RepositoryException {
        Node draft = BranchHandleImpl.variant(node, "draft", null);
        if (draft == null) {
            draft = copyVariant(BranchHandleImpl.variant(node, "unpublished", branchId), "draft");
        }
        draft.setProperty("hippo:branchId", branchId);
        draft.setProperty("hippostd:holder", workflowContext.getUserIdentity());
        return draft;
    }

    private void commitEditableInstance() throws RepositoryException {
        final Node draft = BranchHandleImpl.variant(node, "draft", null);
        final String branchId = JcrUtils.getStringProperty(draft, "hippo:branchId", MASTER);
        final Node unpublished = BranchHandleImpl.variant(node, "unpublished", branchId);
        copyContent(draft, unpublished);
        unpublished.setProperty("hippostdpubwf:lastModificationDate", Calendar.getInstance());
        unpublished.setProperty("hippostdpubwf:lastModifiedBy", workflowContext.getUserIdentity());
        draft.remove();
    }

    private void publish(final String branchId) throws RepositoryException {
        final Node unpublished = BranchHandleImpl.variant(node, "unpublished", branchId);
        Node published = BranchHandleImpl.variant(node, "published", MASTER);
        if (published == null) {
            published = copyVariant(unpublished, "published");
        } else {
            copyContent(unpublished, published);
        }
        if (published.hasProperty("hippo:branchId")) {
            published.getProperty("hippo:branchId").remove();
        }
        published.setProperty("hippostdpubwf:publicationDate", Calendar.getInstance());
    }

    @Override
    public void reintegrateBranch(final String branchId, final boolean publish) throws WorkflowException {
        try {
            final Node branch = BranchHandleImpl.variant(node, "unpublished", branchId);
            if (branch == null || MASTER.equals(branchId)) {
                throw new WorkflowException("No branch '" + branchId + "' to reintegrate");
            }
            final Node master = BranchHandleImpl.variant(node, "unpublished", MASTER);
            copyContent(branch, master);
            master.setProperty("hippostdpubwf:lastModificationDate", Calendar.getInstance());
            removeBranch(branchId);
            if (publish) {
                publish(MASTER);
            }
            node.getSession().save();
        } catch (RepositoryException e) {
            throw new WorkflowException("Reintegrating branch '" + branchId + "' failed", e);
        }
    }

    @Override
    public void removeBranch(final String branchId) throws WorkflowException {
        try {
            final Node branch = BranchHandleImpl.variant(node, "unpublished", branchId);
            if (branch != null && !MASTER.equals(branchId)) {
                branch.remove();
            }
            final List<String> branches = branches();
            branches.remove(branchId);
            node.setProperty("hippo:branches", branches.toArray(new String[0]));
            node.getSession().save();
        } catch (RepositoryException e) {
            throw new WorkflowException("Removing branch '" + branchId + "' failed", e);
        }
    }

    private Node copyVariant(final Node source, final String state) throws RepositoryException {
        final Node copy = node.addNode(node.getName(), source.getPrimaryNodeType().getName());
        copyContent(source, copy);
        copy.setProperty("hippostd:state", state);
        return copy;
    }

    /**
     * Copies the document's own properties; state, branch and holder stay with the target.
     */
    private static void copyContent(final Node source, final Node target) throws RepositoryException {
        for (PropertyIterator it = source.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            final String name = property.getName();
            if (name.startsWith("jcr:") || name.equals("hippostd:state") || name.equals("hippo:branchId")
                    || name.equals("hippostd:holder") || property.getDefinition().isProtected()) {
                continue;
            }
            if (property.isMultiple()) {
                target.setProperty(name, property.getValues());
            } else {
                target.setProperty(name, property.getValue());
            }
        }
    }
}
