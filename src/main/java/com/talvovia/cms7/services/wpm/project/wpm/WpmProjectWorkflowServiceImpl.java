/*
 * Drives project review workflows through a WpmProcessService, always using the single process
 * reference keyed "dx-projects". Starting a review reads the required number of accepts from the
 * ApprovalPolicyDAO. It packs that number with the user, items and transition names into process
 * variables and starts a process keyed by the project id. Item actions and cancel build variables
 * and a message addressed to a process instance id, then pass it to sendMessage; state queries
 * delegate directly. Both collaborators are set through setters and must be set before any method
 * is called.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmProcessService;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.approvalpolicy.ApprovalPolicyDAO;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link WpmProjectWorkflowService} backed by a WPM workflow process.
 */
public final class WpmProjectWorkflowServiceImpl implements WpmProjectWorkflowService {

    /**
     * Shared by every method, so all processes, policy lookups and state lookups go through the
     * same process key.
     */
    private static final WpmProjectWorkflowReference DEFAULT_REFERENCE = new WpmProjectWorkflowReference("dx-projects");
    private WpmProcessService wpmProcessService;
    private ApprovalPolicyDAO approvalPolicyDAO;

    public void setWpmProcessService(WpmProcessService wpmProcessService) {
        this.wpmProcessService = wpmProcessService;
    }

    public void setApprovalPolicyDAO(ApprovalPolicyDAO approvalPolicyDAO) {
        this.approvalPolicyDAO = approvalPolicyDAO;
    }

    /**
     * @see WpmProjectWorkflowService#ignoreDocumentReadPermissions()
     */
    @Override
    public boolean ignoreDocumentReadPermissions() {
        // Only WpmIllegalStateException is translated here; callers see it as a
        // WpmWorkflowException.
        try {
            return approvalPolicyDAO.ignoreDocumentReadPermissions(DEFAULT_REFERENCE);
        } catch (WpmIllegalStateException e) {
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * @see WpmProjectWorkflowService#requestWorkflowProcess(String, String, Set)
     */
    @Override
    public String requestWorkflowProcess(String userId, String projectId, Set<String> itemIds) {
        final WpmProjectWorkflowReference reference = DEFAULT_REFERENCE;
        try {
            // Read on each request and copied into the variables of the new process.
            final int requiredAccepts = approvalPolicyDAO.getRequiredAccepts(reference);
            final WpmProjectWorkflowVariables variables = new WpmProjectWorkflowVariables();
            variables.setRequiredAccepts(requiredAccepts);
            variables.setUserId(userId);
            variables.setItemIds(itemIds);

            // Maps each transition's enum constant name to its transition name for the three
            // review transitions: START_REVIEW, CANCEL_REVIEW and FINALIZE_REVIEW.
            final Map<String, String> transitionMap = new HashMap<>();
            transitionMap.put(ProjectLifeCycleTransition.START_REVIEW.name(), ProjectLifeCycleTransition.START_REVIEW.transitionName());
            transitionMap.put(ProjectLifeCycleTransition.CANCEL_REVIEW.name(), ProjectLifeCycleTransition.CANCEL_REVIEW.transitionName());
            transitionMap.put(ProjectLifeCycleTransition.FINALIZE_REVIEW.name(), ProjectLifeCycleTransition.FINALIZE_REVIEW.transitionName());
            variables.setTransitionMap(transitionMap);

            // Returns the result of startProcess unchanged, with the project id passed as the
            // business key.
            return wpmProcessService.startProcess(reference, projectId, variables);
        } catch (WpmIllegalStateException e) {
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * @see WpmProjectWorkflowService#getState(String, String, String)
     */
    @Override
    public WpmProjectWorkflowState getState(final String userId, final String projectId, final String processInstanceId) {
        // Looks the state up by process instance id under the shared reference.
        return wpmProcessService.getState(DEFAULT_REFERENCE, processInstanceId);
    }

    /**
     * @see WpmProjectWorkflowService#getStates(String, Set)
     */
    @Override
    public Map<String, WpmProjectWorkflowState> getStates(final String userId, final Set<String> processInstanceIds) {
        return wpmProcessService.getStates(DEFAULT_REFERENCE, processInstanceIds);
    }

    /**
     * @see WpmProjectWorkflowService#approveItem(String, String, String, String)
     */
    @Override
    public void approveItem(String userId, String projectId, String itemId, String processInstanceId) {
        // The four item actions differ only in the review result constant handed to
        // sendReviewResponse.
        sendReviewResponse(userId, itemId, processInstanceId, WpmProjectWorkflowConstants.APPROVE_ITEMS);
    }

    /**
     * @see WpmProjectWorkflowService#rejectItem(String, String, String, String)
     */
    @Override
    public void rejectItem(String userId, String projectId, String itemId, String processInstanceId) {
        sendReviewResponse(userId, itemId, processInstanceId, WpmProjectWorkflowConstants.REJECT_ITEMS);
    }

    /**
     * @see WpmProjectWorkflowService#resetItem(String, String, String, String)
     */
    @Override
    public void resetItem(String userId, String projectId, String itemId, String processInstanceId) {
        sendReviewResponse(userId, itemId, processInstanceId, WpmProjectWorkflowConstants.RESET_ITEMS);
    }

    /**
     * @see WpmProjectWorkflowService#removeItem(String, String, String, String)
     */
    @Override
    public void removeItem(String userId, String projectId, String itemId, String processInstanceId) {
        sendReviewResponse(userId, itemId, processInstanceId, WpmProjectWorkflowConstants.REMOVE_ITEMS);
    }

    /**
     * @see WpmProjectWorkflowService#cancel(String, String, String)
     */
    @Override
    public void cancel(String userId, String projectId, String processInstanceId) {
        sendCancel(userId, projectId, processInstanceId);
    }

    /**
     * Sends one review message per call, with the single item id wrapped in a one-element set.
     * Acting on items x and y therefore takes two calls, each producing its own message to the
     * process instance.
     */
    private void sendReviewResponse(final String userID, final String itemId, final String processInstanceId, final String reviewResult) {
        final WpmProjectReviewVariables variables = new WpmProjectReviewVariables();
        variables.setReviewResult(reviewResult);
        variables.setUserId(userID);
        variables.setItemIds(Collections.singleton(itemId));

        // The message is addressed by process instance id and sent under the shared reference.
        final WpmProjectReviewMessage message = new WpmProjectReviewMessage(processInstanceId);
        message.setProcessVariables(variables);
        wpmProcessService.sendMessage(DEFAULT_REFERENCE, message);
    }


    /**
     * Cancel variables record the project id in the inherited item id field, next to the
     * cancelling user.
     */
    private void sendCancel(final String userID, final String projectId, final String processInstanceId) {
        final WpmProjectCancelVariables variables = new WpmProjectCancelVariables();
        variables.setUserId(userID);
        variables.setItemId(projectId);

        final WpmProjectCancelMessage message = new WpmProjectCancelMessage(processInstanceId);
        message.setProcessVariables(variables);
        wpmProcessService.sendMessage(DEFAULT_REFERENCE, message);
    }

}
