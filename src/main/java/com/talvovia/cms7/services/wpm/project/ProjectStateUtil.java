/*
 * Holds fixed per-state tables of which lifecycle transitions, project actions, channel actions
 * and document actions a project may take, plus the state each transition leads to. The static
 * blocks fill all maps once at class load, and nothing in this class changes them afterwards.
 * getNextState first checks the current state's allowed transitions and only then looks up the
 * target state, which depends on the transition alone. Every lookup treats a state with no entry
 * as allowing nothing.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility for determining the allowed transitions, actions, etc. for project states.
 */
class ProjectStateUtil {

    /**
     * Transitions allowed per state. DELETED has no entry in this table or in the three action
     * tables, so a deleted project can neither move on nor act.
     */
    private static final Map<ProjectState, Set<ProjectLifeCycleTransition>> ALLOWED_TRANSITIONS =
            new EnumMap<>(ProjectState.class);

    /**
     * Project-level actions per state, checked by the Action overload of actionAllowed.
     */
    private static final Map<ProjectState, Set<Action>> ALLOWED_PROJECT_ACTIONS = new EnumMap<>(ProjectState.class);

    private static final Map<ProjectState, Set<ChannelAction>> ALLOWED_CHANNEL_ACTIONS =
            new EnumMap<>(ProjectState.class);

    private static final Map<ProjectState, Set<DocumentAction>> ALLOWED_DOCUMENT_ACTIONS =
            new EnumMap<>(ProjectState.class);
    /**
     * These shared sets are the very objects stored for ADDING_CHANNELS in the tables below, so
     * changing one changes what that state allows.
     */
    static final EnumSet<DocumentAction> ALLOWED_DOCUMENT_ACTIONS_IN_STATE_ADDING_CHANNELS =
            EnumSet.of(DocumentAction.addMessage,
                    DocumentAction.dissociateDocument);

    static final EnumSet<ChannelAction> ALLOWED_CHANNEL_ACTIONS_IN_STATE_ADDING_CHANNELS =
            EnumSet.of(ChannelAction.addMessage);
    static final EnumSet<Action> ALLOWED_PROJECT_ACTIONS_IN_STATE_ADDING_CHANNELS =
            EnumSet.of(Action.addMessage, Action.saveProjectFields);

    /**
     * Target state of each transition, independent of the current state: RESTART from APPROVED and
     * RESTART from MERGE_CONFLICT both lead to UNAPPROVED. No transition here leads to RUNNING.
     */
    private static final EnumMap<ProjectLifeCycleTransition, ProjectState> STATE_AFTER_TRANSITION =
            new EnumMap<>(ProjectLifeCycleTransition.class);


    static {
        // Four transitions lead back to UNAPPROVED: ADD_CHANNELS_COMPLETED, CANCEL_REVIEW,
        // UPDATE_SUCCESS and RESTART.
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.ADD_CHANNELS_COMPLETED, ProjectState.UNAPPROVED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.ADD_CHANNELS_STARTED, ProjectState.ADDING_CHANNELS);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.START_REVIEW, ProjectState.IN_REVIEW);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.FINALIZE_REVIEW, ProjectState.APPROVED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.CANCEL_REVIEW, ProjectState.UNAPPROVED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.UPDATE, ProjectState.UPDATING);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.UPDATE_FAIL, ProjectState.UPDATE_CONFLICT);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.UPDATE_SUCCESS, ProjectState.UNAPPROVED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.MERGE, ProjectState.MERGING);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.MERGE_SUCCESS, ProjectState.MERGED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.MERGE_FAIL, ProjectState.MERGE_CONFLICT);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.RESTART, ProjectState.UNAPPROVED);
        STATE_AFTER_TRANSITION.put(ProjectLifeCycleTransition.DELETE, ProjectState.DELETED);
    }

    static {

        // UNAPPROVED allows deleting, updating, adding channels, requesting review and both
        // schedule actions, but not starting the campaign.
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.UNAPPROVED, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.deleteProject,
                Action.updateProject,
                Action.addChannel,
                Action.requestReview,
                Action.addMessage,
                Action.scheduleStopCampaign,
                Action.scheduleStartCampaign));
        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.UNAPPROVED, EnumSet.of(ChannelAction.deleteChannel,
                ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.UNAPPROVED, EnumSet.of(DocumentAction.dissociateDocument,
                DocumentAction.addMessage));
        // From UNAPPROVED a project can go to review, update, channel adding or deletion. MERGE is
        // allowed only from APPROVED, RUNNING or MERGE_CONFLICT.
        ALLOWED_TRANSITIONS.put(ProjectState.UNAPPROVED, EnumSet.of(ProjectLifeCycleTransition.DELETE,
                ProjectLifeCycleTransition.START_REVIEW,
                ProjectLifeCycleTransition.UPDATE,
                ProjectLifeCycleTransition.ADD_CHANNELS_STARTED));

        // While channels are being added, the only way out is ADD_CHANNELS_COMPLETED, and actions
        // are limited to the shared ADDING_CHANNELS sets.
        ALLOWED_TRANSITIONS.put(ProjectState.ADDING_CHANNELS, EnumSet.of(ProjectLifeCycleTransition.ADD_CHANNELS_COMPLETED));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.ADDING_CHANNELS, ALLOWED_PROJECT_ACTIONS_IN_STATE_ADDING_CHANNELS);
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.ADDING_CHANNELS, ALLOWED_DOCUMENT_ACTIONS_IN_STATE_ADDING_CHANNELS);
        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.ADDING_CHANNELS, ALLOWED_CHANNEL_ACTIONS_IN_STATE_ADDING_CHANNELS);


        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.UPDATING, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.UPDATING, EnumSet.of(DocumentAction.addMessage));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.UPDATING, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.updateProject,
                Action.addMessage));
        // An update ends in UNAPPROVED on success or in UPDATE_CONFLICT on failure. From the
        // conflict, the update can be retried or the project restarted.
        ALLOWED_TRANSITIONS.put(ProjectState.UPDATING, EnumSet.of(ProjectLifeCycleTransition.UPDATE_SUCCESS,
                ProjectLifeCycleTransition.UPDATE_FAIL));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.UPDATE_CONFLICT, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.UPDATE_CONFLICT, EnumSet.of(DocumentAction.addMessage));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.UPDATE_CONFLICT, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.updateProject,
                Action.restartProject,
                Action.addMessage));
        ALLOWED_TRANSITIONS.put(ProjectState.UPDATE_CONFLICT, EnumSet.of( ProjectLifeCycleTransition.UPDATE,
                ProjectLifeCycleTransition.RESTART));

        // IN_REVIEW is the only state that allows every channel and document action. The other
        // states allow addMessage, plus deleting channels in UNAPPROVED and dissociating documents
        // in UNAPPROVED and ADDING_CHANNELS.
        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.IN_REVIEW, EnumSet.allOf(ChannelAction.class));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.IN_REVIEW, EnumSet.allOf(DocumentAction.class));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.IN_REVIEW, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.cancelReview,
                Action.addMessage,
                Action.scheduleStopCampaign,
                Action.scheduleStartCampaign));
        ALLOWED_TRANSITIONS.put(ProjectState.IN_REVIEW, EnumSet.of(ProjectLifeCycleTransition.FINALIZE_REVIEW,
                ProjectLifeCycleTransition.CANCEL_REVIEW));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.APPROVED, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.APPROVED, EnumSet.of(DocumentAction.addMessage));
        // startCampaign is allowed only in APPROVED. scheduleStartCampaign is allowed only in
        // UNAPPROVED, IN_REVIEW and APPROVED.
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.APPROVED, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.reintegrateProject,
                Action.restartProject,
                Action.addMessage,
                Action.startCampaign,
                Action.scheduleStopCampaign,
                Action.scheduleStartCampaign));
        ALLOWED_TRANSITIONS.put(ProjectState.APPROVED, EnumSet.of(ProjectLifeCycleTransition.RESTART,
                ProjectLifeCycleTransition.MERGE));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.RUNNING, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.RUNNING, EnumSet.of(DocumentAction.addMessage));
        // A running project can schedule its stop or be stopped, but cannot schedule its start.
        // This matches updateRunningInterval leaving the start job alone for RUNNING.
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.RUNNING, EnumSet.of(Action.saveProjectFields,
                Action.reintegrateProject,
                Action.addMessage,
                Action.stopCampaign,
                Action.scheduleStopCampaign));
        // MERGE is the only way out of RUNNING.
        ALLOWED_TRANSITIONS.put(ProjectState.RUNNING, EnumSet.of(ProjectLifeCycleTransition.MERGE));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.MERGING, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.MERGING, EnumSet.of(DocumentAction.addMessage));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.MERGING, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.addMessage));
        // A merge ends in MERGED on success or in MERGE_CONFLICT on failure. From MERGE_CONFLICT,
        // the merge can be retried or the project restarted.
        ALLOWED_TRANSITIONS.put(ProjectState.MERGING, EnumSet.of(ProjectLifeCycleTransition.MERGE_SUCCESS,
                ProjectLifeCycleTransition.MERGE_FAIL));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.MERGE_CONFLICT, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.MERGE_CONFLICT, EnumSet.of(DocumentAction.addMessage));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.MERGE_CONFLICT, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.reintegrateProject,
                Action.restartProject,
                Action.addMessage));
        ALLOWED_TRANSITIONS.put(ProjectState.MERGE_CONFLICT, EnumSet.of(ProjectLifeCycleTransition.MERGE,
                ProjectLifeCycleTransition.RESTART));

        ALLOWED_CHANNEL_ACTIONS.put(ProjectState.MERGED, EnumSet.of(ChannelAction.addMessage));
        ALLOWED_DOCUMENT_ACTIONS.put(ProjectState.MERGED, EnumSet.of(DocumentAction.addMessage));
        ALLOWED_PROJECT_ACTIONS.put(ProjectState.MERGED, EnumSet.of(Action.createProject,
                Action.saveProjectFields,
                Action.deleteProject,
                Action.addMessage));
        // A merged project can only be deleted, which leads to DELETED.
        ALLOWED_TRANSITIONS.put(ProjectState.MERGED, EnumSet.of(ProjectLifeCycleTransition.DELETE));
    }

    private ProjectStateUtil() {
    }

    /**
     * Retrieve the new project state for a project in the provided state
     * in case the given transition is allowed. Throws a LifeCycleException
     * in case the transition is not allowed.
     */
    static ProjectState getNextState(final ProjectState currentState, final ProjectLifeCycleTransition transition) throws LifeCycleException {
        // Example: UNAPPROVED with START_REVIEW passes the check and returns IN_REVIEW. UNAPPROVED
        // with MERGE fails it and throws with ErrorCode.TRANSITION_NOT_ALLOWED.
        if (transitionAllowed(currentState, transition)) {
            return STATE_AFTER_TRANSITION.get(transition);
        }
        String message = String.format("Transition %s not allowed for project in state %s", transition, currentState);
        throw new LifeCycleException(message, ErrorCode.TRANSITION_NOT_ALLOWED);
    }

    /**
     * Retrieve all transitions that are allowed for a project in the provided state.
     */
    static Set<ProjectLifeCycleTransition> getAllowedTransitions(ProjectState projectState) {
        // EnumMap.get returns null for a state with no entry, such as DELETED or a null state.
        // That null becomes an empty set, so transitionAllowed can call contains without a null
        // check.
        final Set<ProjectLifeCycleTransition> projectLifeCycleTransitions = ALLOWED_TRANSITIONS.get(projectState);

        if (projectLifeCycleTransitions == null) {
            return Collections.emptySet();
        }

        // This is the set held in the table, not a copy, so callers must not modify it.
        return projectLifeCycleTransitions;
    }

    static boolean transitionAllowed(ProjectState projectState, ProjectLifeCycleTransition transition) {
        return getAllowedTransitions(projectState).contains(transition);
    }

    static boolean actionAllowed(ProjectState state, Action action) {
        // getOrDefault gives an empty set for unlisted states, so the answer there is false. For
        // example, DELETED with addMessage is false and APPROVED with startCampaign is true.
        return ALLOWED_PROJECT_ACTIONS.getOrDefault(state, Collections.emptySet()).contains(action);
    }

    static boolean actionAllowed(ProjectState state, ChannelAction action) {
        // Same lookup against the channel table. IN_REVIEW returns true for every ChannelAction.
        return ALLOWED_CHANNEL_ACTIONS.getOrDefault(state, Collections.emptySet()).contains(action);
    }

    static boolean actionAllowed(ProjectState state, DocumentAction action) {
        // Same lookup against the document table. ADDING_CHANNELS allows only addMessage and
        // dissociateDocument.
        return ALLOWED_DOCUMENT_ACTIONS.getOrDefault(state, Collections.emptySet()).contains(action);
    }
}
