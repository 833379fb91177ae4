// Stand-in for the host's workflow helpers: document variants of a handle and the workflow of a node.
package org.hippoecm.repository.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.hippoecm.repository.api.HippoWorkspace;
import org.hippoecm.repository.api.Workflow;
import org.hippoecm.repository.api.WorkflowManager;
import standin.RepositoryWorkflowManager;

public final class WorkflowUtils {

    public enum Variant {
        DRAFT("draft"), UNPUBLISHED("unpublished"), PUBLISHED("published");

        private final String state;

        Variant(final String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    private WorkflowUtils() {
    }

    /**
     * The master variant of the handle in the given state (a draft belongs to whichever branch it edits).
     */
    public static Optional<Node> getDocumentVariantNode(final Node handle, final Variant variant) {
        try {
            for (Node child : new NodeIterable(handle.getNodes())) {
                if (variant.getState().equals(JcrUtils.getStringProperty(child, "hippostd:state", null))
                        && (variant == Variant.DRAFT || "master".equals(JcrUtils.getStringProperty(child, "hippo:branchId", "master")))) {
                    return Optional.of(child);
                }
            }
        } catch (RepositoryException e) {
            // an unreadable handle has no variant to offer
        }
        return Optional.empty();
    }

    /**
     * The documents that the handle's unpublished variant links to (through hippo:docbase) and that have
     * no published variant, by identifier.
     */
    public static Map<String, Node> getReferencesToUnpublishedDocuments(final Node handle, final Session session) throws RepositoryException {
        final Map<String, Node> references = new LinkedHashMap<>();
        final Optional<Node> unpublished = getDocumentVariantNode(handle, Variant.UNPUBLISHED);
        if (unpublished.isPresent()) {
            collectReferences(unpublished.get(), session, references);
        }
        return references;
    }

    private static void collectReferences(final Node node, final Session session, final Map<String, Node> references) throws RepositoryException {
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            if (!"hippo:docbase".equals(property.getName()) || property.getType() != PropertyType.STRING) {
                continue;
            }
            for (Value value : property.isMultiple() ? property.getValues() : new Value[]{property.getValue()}) {
                final String id = value.getString();
                try {
                    final Node target = session.getNodeByIdentifier(id);
                    if (target.isNodeType("hippo:handle") && !getDocumentVariantNode(target, Variant.PUBLISHED).isPresent()) {
                        references.put(id, target);
                    }
                } catch (RepositoryException e) {
                    // a link to a missing node is no reference to an unpublished document
                }
            }
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            collectReferences(child, session, references);
        }
    }

    /**
     * The node's workflow of the category when it is of the type; empty when there is none.
     */
    public static <T extends Workflow> Optional<T> getWorkflow(final Node node, final String category, final Class<T> type) {
        try {
            final Session session = node.getSession();
            final WorkflowManager manager = session.getWorkspace() instanceof HippoWorkspace
                    ? ((HippoWorkspace) session.getWorkspace()).getWorkflowManager()
                    : RepositoryWorkflowManager.forSession(session);
            final Workflow workflow = manager.getWorkflow(category, node);
            return type.isInstance(workflow) ? Optional.of(type.cast(workflow)) : Optional.empty();
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }
}
