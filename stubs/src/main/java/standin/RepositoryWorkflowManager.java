// Stand-in for the host's workflow manager: the document workflow of a hippo:handle, as the configured class.
package standin;

import java.lang.reflect.InvocationTargetException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.Workflow;
import org.hippoecm.repository.api.WorkflowContext;
import org.hippoecm.repository.api.WorkflowManager;
import org.talvovia.repository.documentworkflow.DocumentWorkflowImpl;

public class RepositoryWorkflowManager implements WorkflowManager {

    private static volatile Class<? extends DocumentWorkflowImpl> documentWorkflowClass = DocumentWorkflowImpl.class;

    private final Session session;

    public RepositoryWorkflowManager(final Session session) {
        this.session = session;
    }

    /**
     * The document workflow class the host configures (the product's class replaces the default).
     */
    public static void setDocumentWorkflowClass(final Class<? extends DocumentWorkflowImpl> workflowClass) {
        documentWorkflowClass = workflowClass;
    }

    public static WorkflowManager forSession(final Session session) {
        return new RepositoryWorkflowManager(session);
    }

    /**
     * The document workflow of a handle, for users who may write the document; others get none.
     */
    @Override
    public Workflow getWorkflow(final String category, final Node node) throws RepositoryException {
        if (!node.isNodeType("hippo:handle") || !session.hasPermission(node.getPath(), Session.ACTION_SET_PROPERTY)) {
            return null;
        }
        final DocumentWorkflowImpl workflow;
        try {
            workflow = documentWorkflowClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RepositoryException("Cannot create document workflow", e);
        }
        final Node handle = session.getNodeByIdentifier(node.getIdentifier());
        workflow.setup(handle, new WorkflowContext() {
            public String getUserIdentity() {
                return session.getUserID();
            }

            public Session getInternalWorkflowSession() {
                return session;
            }
        });
        return workflow;
    }
}
