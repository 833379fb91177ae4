/*
 * Works out, for one project, which actions can be taken and which preconditions block the others,
 * and stores the result on the ProjectInfo. setActions walks every Action constant and first asks
 * ProjectStateUtil whether the project's state permits it. Only when the state permits the action
 * does getPreconditions choose the action's own checks, which read channels, documents and running
 * dates from the same ProjectInfo. The Precondition builder then turns the collected checks and
 * the allowed-action set given to the constructor into ActionFlags. The master project gets a
 * fixed map with no preconditions evaluated.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.cms7.services.wpm.project.model.Precondition;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;

import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import static com.talvovia.cms7.services.wpm.project.ProjectStateUtil.actionAllowed;
import static com.talvovia.cms7.services.wpm.project.ProjectStateUtil.transitionAllowed;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.ACTION_ALLOWED_FOR_STATE;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.CHANNELS_OR_DOCUMENTS_PRESENT;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.CHANNELS_PRESENT;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.CHANNEL_NO_PENDING_CHANGES;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.NO_DOCUMENTS_BEING_EDITED;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.PROJECT_HAS_WORKFLOW_STATE;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.START_BEFORE_END;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.TRANSITION_ALLOWED;
import static com.talvovia.cms7.services.wpm.project.model.Precondition.UPSTREAM_CHANNELS_MODIFIED;
import static com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition.CANCEL_REVIEW;
import static com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition.DELETE;
import static com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition.START_REVIEW;

/**
 * {@link #setActions(ProjectInfo, boolean)} calculates the actions the current user can take on a project.
 * What actions a project state allows is determined by {@link ProjectStateUtil#actionAllowed(ProjectState, Action)}.
 * Additionally preconditions have to be met:
 *
 * <ul>
 *     <li>{@link Precondition#CHANNELS_PRESENT} channels need to be present</li>
 *     <li>{@link Precondition#CHANNELS_OR_DOCUMENTS_PRESENT} channels or documents need to be present</li>
 *     <li>{@link Precondition#NO_DOCUMENTS_BEING_EDITED} no document is held by an editor</li>
 *     <li>{@link Precondition#CHANNEL_NO_PENDING_CHANGES} channels have no pending changes</li>
 *     <li>{@link Precondition#TRANSITION_ALLOWED} a transition for that action is defined.</li>
 *     <li>{@link Precondition#START_BEFORE_END} start running dates are not after stop running dates.</li>
 *     <li>{@link Precondition#PROJECT_HAS_WORKFLOW_STATE} the project has a workflow state.</li>
 *     <li>{@link Precondition#UPSTREAM_CHANNELS_MODIFIED} upstream changes have been committed to channels of current project.</li>
 * </ul>
 */
class ProjectActionFlagSetter {
    /**
     * Map given to the master project. It is filled once in the static block and reused by every
     * call, so callers share the same map and flag objects.
     */
    private static final EnumMap<Action, ActionFlags> ALLOW_NONE = new EnumMap<>(Action.class);

    static {
        // A single ActionFlags instance made with the no-argument constructor is stored under
        // every Action key, so all entries point at the same object.
        ActionFlags disallowed = new ActionFlags();
        Stream.of(Action.values()).forEach(action -> ALLOW_NONE.put(action, disallowed));
    }

    /**
     * Set of actions the current user may take at all. It is passed unchanged to getFlagsForAction
     * for every action, alongside that action's preconditions.
     */
    private final Set<Action> allowedActions;

    ProjectActionFlagSetter(final Set<Action> allowedActions) {
        this.allowedActions = allowedActions;
    }

    /**
     * For a non-master project the result is a fresh EnumMap with one entry per Action constant.
     * hasWorkflowState is only read by the cancelReview checks.
     */
    void setActions(final ProjectInfo projectInfo, boolean hasWorkflowState) {
        if (SystemProjects.isMaster(projectInfo.getProject())) {
            projectInfo.setActions(ALLOW_NONE);
        } else {
            Map<Action, ActionFlags> actions = new EnumMap<>(Action.class);

            final ProjectState projectState = projectInfo.getState();

            for (Action action : Action.values()) {
                // The state check is always recorded, so even an action the state forbids carries
                // ACTION_ALLOWED_FOR_STATE = false in its flags.
                final boolean actionAllowedForState = actionAllowed(projectState, action);

                final Precondition.Builder builder = new Precondition.Builder()
                        .put(ACTION_ALLOWED_FOR_STATE, actionAllowedForState);

                // Action-specific checks are only computed when the state allows the action. When
                // it does not, no channel, document or date check is run for it, and
                // ACTION_ALLOWED_FOR_STATE is the only precondition recorded.
                if (actionAllowedForState) {
                    builder.putAll(getPreconditions(action, projectInfo, hasWorkflowState));
                }

                // The flags combine the collected preconditions with the user's allowed actions,
                // so an action can be open in this state and still be refused for this user.
                actions.put(action, builder.getFlagsForAction(allowedActions, action));
            }

            projectInfo.setActions(actions);
        }
    }

    /**
     * Maps each action to the extra checks it needs beyond the state check. Any Action constant
     * without a case here reaches the default branch. Adding a constant therefore needs a case, or
     * setActions throws for every non-master project.
     */
    private Map<Precondition, Boolean> getPreconditions(final Action action, final ProjectInfo projectInfo, boolean hasWorkflowState) {
        switch (action) {
            // These actions, and stopCampaign below, add no checks, so only the state check and
            // the user's allowed actions decide them.
            case createProject:
            case saveProjectFields:
            case addChannel:
            case addMessage:
                return Collections.emptyMap();
            case requestReview:
                return requestReviewEnabled(projectInfo);
            case cancelReview:
                return cancelEnabled(projectInfo, hasWorkflowState);
            case deleteProject:
                return deleteProjectEnabled(projectInfo);
            case restartProject:
                return restartProjectEnabled(projectInfo);
            case updateProject:
                return updateEnabled(projectInfo);
            case reintegrateProject:
                return reintegrateEnabled(projectInfo);
            case startCampaign:
                return startCampaignEnabled(projectInfo);
            case stopCampaign:
                return Collections.emptyMap();
            case scheduleStartCampaign:
                return scheduleStartCampaignEnabled(projectInfo);
            case scheduleStopCampaign:
                return scheduleStopCampaignEnabled(projectInfo);
            // Thrown from inside setActions's loop, so no actions are stored on the ProjectInfo
            // for that call.
            default:
                throw new WpmWorkflowException(String.format("Preconditions for action '%s' are unknown.", action));
        }
    }

    /**
     * The two schedule checks and startCampaignEnabled build the same single START_BEFORE_END
     * check from the project's running dates.
     */
    private Map<Precondition, Boolean> scheduleStopCampaignEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(START_BEFORE_END, isStartNotAfterEnd(projectInfo.getStartRunningAt(), projectInfo.getStopRunningAt()))
                .build();
    }

    private Map<Precondition, Boolean> scheduleStartCampaignEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(START_BEFORE_END, isStartNotAfterEnd(projectInfo.getStartRunningAt(), projectInfo.getStopRunningAt())).build();
    }

    private Map<Precondition, Boolean> startCampaignEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(START_BEFORE_END, isStartNotAfterEnd(projectInfo.getStartRunningAt(), projectInfo.getStopRunningAt()))
                .build();
    }

    /**
     * A missing start counts as Instant.MIN and a missing end as Instant.MAX, so the check passes
     * when either date is null. Equal instants also pass, because only start strictly after end
     * fails. Example: start 10:00 and stop 09:00 on the same day give false; both at 10:00 give
     * true.
     */
    private boolean isStartNotAfterEnd(final Calendar startRunningAt, final Calendar stopRunningFrom) {
        final Instant start = Optional.ofNullable(startRunningAt)
                .map(Calendar::toInstant)
                .orElse(Instant.MIN);
        final Instant end = Optional.ofNullable(stopRunningFrom)
                .map(Calendar::toInstant)
                .orElse(Instant.MAX);
        return !start.isAfter(end);
    }

    /**
     * CHANNELS_PRESENT and CHANNEL_NO_PENDING_CHANGES are always added. UPSTREAM_CHANNELS_MODIFIED
     * is only added when channels exist, and it needs at least one channel with upstream changes.
     * With no channels, CHANNELS_PRESENT is false and the upstream check is absent.
     */
    private Map<Precondition, Boolean> updateEnabled(final ProjectInfo projectInfo) {
        final Precondition.Builder builder = new Precondition.Builder().putAll(hasPristineChannels(projectInfo));
        if (!projectInfo.getChannels().isEmpty()) {
            builder.put(UPSTREAM_CHANNELS_MODIFIED,
                    projectInfo.getChannels().stream().anyMatch(ChannelInfo::isUpstreamModified));
        }
        return builder.build();
    }

    private Map<Precondition, Boolean> reintegrateEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder().putAll(hasPristineChannelsAndDocuments(projectInfo)).build();
    }

    /**
     * Returns the transition map directly. restartProjectEnabled copies the same kind of map
     * through a new builder.
     */
    private Map<Precondition, Boolean> deleteProjectEnabled(final ProjectInfo projectInfo) {
        return transitionPossible(projectInfo, DELETE);
    }

    private Map<Precondition, Boolean> restartProjectEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .putAll(transitionPossible(projectInfo, ProjectLifeCycleTransition.RESTART))
                .build();
    }

    /**
     * Needs the START_REVIEW transition to be defined for the current state, plus at least one
     * channel or document, no held documents and no channel with pending changes.
     */
    private Map<Precondition, Boolean> requestReviewEnabled(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(TRANSITION_ALLOWED, transitionAllowed(projectInfo.getState(), START_REVIEW))
                .putAll(hasPristineChannelsAndDocuments(projectInfo))
                .build();
    }

    /**
     * Both checks are recorded, so a missing workflow state and a missing CANCEL_REVIEW transition
     * can be reported at the same time.
     */
    private Map<Precondition, Boolean> cancelEnabled(final ProjectInfo projectInfo, boolean hasWorkflowState) {
        return new Precondition.Builder()
                .put(PROJECT_HAS_WORKFLOW_STATE, hasWorkflowState)
                .put(TRANSITION_ALLOWED, transitionAllowed(projectInfo.getState(), CANCEL_REVIEW))
                .build();
    }

    private Map<Precondition, Boolean> transitionPossible(final ProjectInfo projectInfo,
                                                          final ProjectLifeCycleTransition transition) {
        return new Precondition.Builder()
                .put(TRANSITION_ALLOWED, transitionAllowed(projectInfo.getState(), transition))
                .build();
    }

    private Map<Precondition, Boolean> hasPristineChannels(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(CHANNELS_PRESENT, hasChannels(projectInfo))
                .put(CHANNEL_NO_PENDING_CHANGES, hasNoDirtyChannels(projectInfo))
                .build();
    }

    /**
     * Documents count only toward the presence check. An empty project fails
     * CHANNELS_OR_DOCUMENTS_PRESENT, while both "no pending changes" checks pass for it.
     */
    private Map<Precondition, Boolean> hasPristineChannelsAndDocuments(final ProjectInfo projectInfo) {
        return new Precondition.Builder()
                .put(CHANNELS_OR_DOCUMENTS_PRESENT, hasChannels(projectInfo) || !projectInfo.getDocuments().isEmpty())
                .put(NO_DOCUMENTS_BEING_EDITED, hasNoDirtyDocuments(projectInfo))
                .put(CHANNEL_NO_PENDING_CHANGES, hasNoDirtyChannels(projectInfo))
                .build();
    }

    private boolean hasChannels(final ProjectInfo projectInfo) {
        return !projectInfo.getChannels().isEmpty();
    }

    private boolean hasNoDirtyChannels(final ProjectInfo projectInfo) {
        // A channel counts as dirty when its changed-by set is non-empty. allMatch on an empty
        // channel list gives true.
        return projectInfo.getChannels().stream().allMatch(channelInfo -> channelInfo.getChangedBySet().isEmpty());
    }

    private boolean hasNoDirtyDocuments(final ProjectInfo projectInfo) {
        // A document with a non-null holder id is being edited. A project with no documents
        // passes.
        return projectInfo.getDocuments().stream().allMatch(document -> document.getHolderId() == null);
    }
}
