/*
 * Computes ActionFlags for every DocumentAction of one document and stores the map on the
 * document. For a readable document, setActions loads its handle through the user's session and
 * asks the default-category DocumentWorkflow for hints scoped to the document's project.
 * Workflow-driven actions are then allowed only when the hint for the matching workflow action is
 * Boolean.TRUE. Lookup failures are logged and leave the hints empty, so those actions come out
 * disallowed instead of aborting the project. The workflow manager is obtained once in the
 * constructor, letting one instance serve all documents of a project.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.Precondition;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowAction;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.hippoecm.repository.api.HippoWorkspace;
import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.api.WorkflowManager;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocumentActionFlagSetter extends ItemActionFlagSetter {

    private static final Logger log = LoggerFactory.getLogger(DocumentActionFlagSetter.class);

    // used for tracking actions that a user is allowed to do. This therefore does
    // not include actions like addMessage which in general are always allowed,
    // unless the project is not in the state which allows this action.
    private final Set<DocumentAction> allowedActions;
    /**
     * Document lookups and workflow hints use this session, so they reflect what the current user
     * may read and do.
     */
    private final Session userSession;
    private final WorkflowManager workflowManager;

    private static final String WORKFLOW_CATEGORY = "default";

    public DocumentActionFlagSetter(final ProjectInfo projectInfo,
                                    final boolean hasWorkflowState,
                                    final Set<DocumentAction> allowedActions,
                                    final Session userSession) {
        super(projectInfo, hasWorkflowState);
        this.allowedActions = allowedActions;
        this.userSession = userSession;
        try {
            // Assumes the workspace is a HippoWorkspace; a RepositoryException is rethrown
            // unchecked, so construction fails outright.
            workflowManager = ((HippoWorkspace) userSession.getWorkspace()).getWorkflowManager();
        } catch (RepositoryException e) {
            throw new WpmWorkflowException(e);
        }
    }

    void setActions(DocumentItemInfo documentItemInfo) {
        final Map<DocumentAction, ActionFlags> actions = new EnumMap<>(DocumentAction.class);
        // Unreadable documents never query the workflow and keep this empty map, which makes every
        // hint-based check false.
        Map<String, Serializable> workflowHints = Collections.emptyMap();
        if (documentItemInfo.isReadable()) {
            try {
                final Node handle = userSession.getNodeByIdentifier(documentItemInfo.getId());
                // A null workflow leaves the hints empty rather than failing.
                final DocumentWorkflow workflow = (DocumentWorkflow) workflowManager.getWorkflow(WORKFLOW_CATEGORY, handle);
                if (workflow != null) {
                    workflowHints = workflow.hints(documentItemInfo.getProjectId());
                }
            } catch (RepositoryException | RemoteException | WorkflowException e) {
                // Logged at info level and swallowed; evaluation continues with empty hints.
                log.info("Cannot find document '{}' or its workflow. Available actions will all be disabled.",
                        documentItemInfo.getPath());
            }
        }

        for (DocumentAction action : DocumentAction.values()) {
            boolean actionAllowedForState = ProjectStateUtil.actionAllowed(projectInfo.getState(), action);
            final Precondition.Builder builder = new Precondition.Builder()
                    .put(Precondition.ACTION_ALLOWED_FOR_STATE, actionAllowedForState);

            // As with channels, preconditions beyond the state check are only gathered when the
            // project state permits the action.
            if (actionAllowedForState) {
                builder.putAll(getPreconditions(action, documentItemInfo, workflowHints)) ;
            }

            actions.put(action, builder.getFlagsForAction(allowedActions, action));
        }
        documentItemInfo.setActions(actions);
    }

    private Map<Precondition, Boolean> getPreconditions(final DocumentAction action,
                                                        final DocumentItemInfo documentItemInfo,
                                                        final Map<String, Serializable> workflowHints) {

        // An action with no case reaches the default branch and throws whenever the state allows
        // it, failing setActions for the document.
        switch (action) {

            case addMessage:
                return addMessagePrecondition(documentItemInfo);
            case dissociateDocument:
                // Dissociation is governed by the workflow's removeBranch hint.
                return getPrecondition(workflowHints, DocumentWorkflowAction.removeBranch());
            case approveDocument:
                return getPrecondition(workflowHints, WpmDocumentWorkflowAction.approve());
            case rejectDocument:
                return getPrecondition(workflowHints, WpmDocumentWorkflowAction.reject());
            case resetDocument:
                return getPrecondition(workflowHints, WpmDocumentWorkflowAction.reattachReview());
            default:
                throw new WpmWorkflowException(String.format("Preconditions for action '%s' are unknown.", action));
        }
    }

    private Map<Precondition, Boolean> addMessagePrecondition(final DocumentItemInfo documentItemInfo) {
        // Adding a message depends only on readability, not on workflow hints.
        return new Precondition.Builder().put(Precondition.ACTION_ALLOWED, documentItemInfo.isReadable()).build();
    }

    private Map<Precondition, Boolean> getPrecondition(final Map<String, Serializable> workflowHints,
                                                       final DocumentWorkflowAction action) {
        return new Precondition.Builder().put(Precondition.ACTION_ALLOWED, isAllowed(workflowHints, action)).build();
    }

    private Map<Precondition, Boolean> getPrecondition(final boolean allowed) {
        return new Precondition.Builder().put(Precondition.ACTION_ALLOWED, allowed).build();
    }

    private boolean isAllowed(final Map<String, Serializable> workflowHints, final DocumentWorkflowAction action) {
        // Boolean.TRUE.equals makes an absent key, a null value or a non-Boolean value all count
        // as not allowed.
        return Boolean.TRUE.equals(workflowHints.get(action.getAction()));
    }

}
