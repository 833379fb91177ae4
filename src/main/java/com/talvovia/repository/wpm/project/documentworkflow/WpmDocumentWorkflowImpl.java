/*
 * Extends the document workflow so that branch (project) work follows project rules. hints adds
 * project entries through WpmProjectHints, unless the base hints contain a "requests" entry.
 * triggerAction checks the requested action against the hints for the branch named in the payload.
 * It then runs branch removal, approve, reattachReview and reject through the
 * ProjectWorkflowService and passes every other action to the base class. A ProjectWorkflowContext
 * is cached per project id between hints and triggerAction. It is cleared when triggerAction
 * finishes its project handling, so the next call reloads project data.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.observation.CmsContentEditorNotifier;
import com.talvovia.repository.wpm.project.ProjectException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.hippoecm.repository.api.WorkflowAction;
import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.DocumentUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.documentworkflow.DocumentWorkflowImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Collections.singleton;

public class WpmDocumentWorkflowImpl extends DocumentWorkflowImpl {

    private static final Logger log = LoggerFactory.getLogger(WpmDocumentWorkflowImpl.class);

    /**
     * Looked up from the registry once, when the workflow object is constructed.
     */
    private final transient ProjectWorkflowService projectWorkflowService;
    /**
     * Context for the project id asked for most recently; null after reset, until the next lookup.
     */
    private transient ProjectWorkflowContext projectWorkflowContext;
    private transient CmsContentEditorNotifier cmsContentEditorNotifier;

    public WpmDocumentWorkflowImpl() throws RemoteException {
        super();
        this.projectWorkflowService = HippoServiceRegistry.getService(ProjectWorkflowService.class);
        this.cmsContentEditorNotifier = HippoServiceRegistry.getService(CmsContentEditorNotifier.class);
    }

    private ProjectWorkflowContext getProjectWorkflowContext(final String projectId) throws WorkflowException {
        // Rebuilt when the project id changes. Example: triggerAction for branch p1 first builds a
        // context for master through hints("master"), then rebuilds it for p1 in hints("p1"), and
        // the lookup just below reuses that p1 context.
        if (projectWorkflowContext == null || !projectWorkflowContext.getProjectId().equals(projectId)) {
            projectWorkflowContext = ProjectWorkflowContext.create(new WpmWorkflowDocument(getNode(), projectId), getWorkflowContext());
        }
        return projectWorkflowContext;
    }

    @Override
    public Map<String, Serializable> hints(final String branchId) throws WorkflowException {
        final Map<String, Serializable> communityHints = super.hints(branchId);
        // With a "requests" hint the base result is returned untouched, and no project context is
        // loaded.
        if (communityHints.containsKey("requests")) {
            log.debug("Since there is a 'requests' hint, the community workflow flow should be used as-is because the 'request workflow' is orthogonal to 'wpm workflow'");
            return communityHints;
        } else {
            log.debug("Return wpm decorated hints");
            return new WpmProjectHints(getProjectWorkflowContext(branchId)).hints(communityHints);
        }
    }

    private String getUserIdentity() {
        return getWorkflowContext().getUserIdentity();
    }

    @Override
    public Object triggerAction(final WorkflowAction wfAction) throws WorkflowException {
        // An action of another type is refused with IllegalArgumentException rather than
        // WorkflowException.
        if (!(wfAction instanceof DocumentWorkflowAction)) {
            throw new IllegalArgumentException(String.format("action class must be of type '%s' for document workflow but was of type '%s'.",
                    DocumentWorkflowAction.class.getName(), wfAction.getClass().getName()));
        }

        final DocumentWorkflowAction dwfAction = (DocumentWorkflowAction) wfAction;
        final String action = dwfAction.getAction();

        // The master hints decide delegation. With a "requests" hint the whole action goes to the
        // base class, skipping the project permission check and the reset below.
        final Map<String, Serializable> masterHints = hints("master");
        if (masterHints.containsKey("requests")) {
            log.info("Delegating action '{}' to '{}' because there is a 'requests' hint implying community workflow flow is required", dwfAction.getAction(), super.getClass().getName());
            return super.triggerAction(dwfAction);
        }

        try {
            // A payload without a branch id targets the master project.
            final String projectId = getBranchId(dwfAction);
            final Map<String, Serializable> projectHints = hints(projectId);

            // Only an explicit Boolean.TRUE under the action's name permits it. A missing key,
            // false or any non-Boolean value is refused.
            if (!Boolean.TRUE.equals(projectHints.get(action))) {
                throw new WorkflowException(String.format("Action '%s' is not allowed for project with id '%s'.", action, projectId));
            }

            final ProjectWorkflowContext context = getProjectWorkflowContext(projectId);

            // A loading failure recorded in the context surfaces here as a WorkflowException
            // carrying only its message.
            Optional<ProjectException> projectException = context.getProjectException();
            if (projectException.isPresent()) {
                throw new WorkflowException(projectException.get().getMessage());
            }

            String itemId = context.getItemId();
            if (DocumentWorkflowAction.removeBranch().getAction().equals(action)) {

                // The base removal runs first, so if it throws, the project item is never removed;
                // afterwards the item is removed only from an in-review project.
                super.triggerAction(dwfAction);

                final Project project = context.getProject();

                if (ProjectState.IN_REVIEW.equals(project.getState())) {
                    projectWorkflowService.removeItem(getUserIdentity(), project, itemId);
                }
                // Returns null rather than the base class's result.
                return null;
            } else if (WpmDocumentWorkflowAction.approve().getAction().equals(action)) {

                final Project project = context.getProject();
                projectWorkflowService.approveItem(getUserIdentity(), project, itemId);
                // Tells content editors about this one document once the approval is stored;
                // reattach and reject below do the same.
                cmsContentEditorNotifier.dispatchEvents(singleton(itemId));
                return null;
            } else if (WpmDocumentWorkflowAction.reattachReview().getAction().equals(action)) {
                final Project project = context.getProject();
                projectWorkflowService.resetItem(getUserIdentity(), project, itemId);

                cmsContentEditorNotifier.dispatchEvents(singleton(itemId));
                return null;
            } else if (WpmDocumentWorkflowAction.reject().getAction().equals(action)) {

                // Any non-null payload value counts as a reason and is turned into text with
                // toString.
                final Object rejectReason = dwfAction.getEventPayload().get(DocumentWorkflowAction.DocumentPayloadKey.REASON.getKey());
                if (rejectReason == null) {
                    throw new WorkflowException(String.format("Action '%s' for document '%s' requires a reject reason", action, getNode().getIdentifier()));
                }
                final Project project = context.getProject();
                // A document without a display name is described with an empty string.
                final DocumentItemInfo document = new DocumentItemInfo(itemId, DocumentUtils.getDisplayName(getNode()).orElse(""), project.getId());
                final Message message = document.createMessage(getUserIdentity(), DocumentAction.rejectDocument, rejectReason.toString());
                // The rejection is written through the internal workflow session, not through the
                // user's own session.
                Session internalWorkflowSession = getWorkflowContext().getInternalWorkflowSession();
                projectWorkflowService.rejectItem(project, message, internalWorkflowSession);

                cmsContentEditorNotifier.dispatchEvents(singleton(itemId));
                return null;
            } else {
                return super.triggerAction(dwfAction);
            }
        } catch (RepositoryException e) {
            // Only RepositoryException is wrapped here; a WorkflowException from the steps above
            // passes through unchanged.
            throw new WorkflowException("RepositoryException", e);
        } finally {
            // Runs on success and on failure alike, so no cached context carries over into the
            // next call.
            reset();
        }
    }

    private String getBranchId(final DocumentWorkflowAction dwfAction) {
        // The payload value is cast, so a branch id that is not a String throws
        // ClassCastException.
        final String projectId = (String) dwfAction.getEventPayload().get(DocumentWorkflowAction.DocumentPayloadKey.BRANCH_ID.getKey());

        if (projectId == null) {
            return SystemProjects.getMaster().getId();
        }
        return projectId;
    }

    /**
     * Dropping the cache forces getProjectWorkflowContext to load fresh project data on its next
     * use.
     */
    private void reset() {
        this.projectWorkflowContext = null;
    }
}
