package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.Review;
import com.talvovia.repository.wpm.project.ProjectException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.hippoecm.repository.api.DocumentWorkflowAction;

import static com.talvovia.cms7.services.wpm.project.ProjectState.UNAPPROVED;
import static com.talvovia.cms7.services.wpm.project.model.SystemProjects.isMaster;
import static com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowFeedback.PROJECT_ERROR_CODE;
import static com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowFeedback.REVIEW_STATUS;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toSet;
import static org.hippoecm.repository.api.DocumentWorkflowAction.branch;
import static org.hippoecm.repository.api.DocumentWorkflowAction.obtainEditableInstance;
import static org.hippoecm.repository.api.DocumentWorkflowAction.publishBranch;
import static org.hippoecm.repository.api.DocumentWorkflowAction.removeBranch;

/**
 * Creates WPM-specific hints when returning the (available) actions on a document.
 *
 * WPM extends the document workflow hints with project hints.
 *
 * Some of the listed actions must be disabled (are disallowed) if the document is in specific project states.
 * For example, no new branches are allowed to be created once the project is no longer unapproved.
 */
public class WpmProjectHints {

    /*
     * Only 'obtainEditableInstance' is optionally disallowed while the project is in review.
     */
    private static final Set<String> OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_IN_REVIEW = Stream.of(obtainEditableInstance())
            .map(DocumentWorkflowAction::getAction)
            .collect(toSet());

    /**
     * Editing and removing the branch are both disallowed from approval until running stops.
     */
    private static final Set<String> OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_APPROVED_OR_RUNNING = Stream.of(obtainEditableInstance(), removeBranch())
            .map(DocumentWorkflowAction::getAction)
            .collect(toSet());

    /**
     * Creating a new branch is disallowed for every project state other than unapproved.
     */
    private static final Set<String> OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_NOT_UNAPPROVED = Stream.of(branch())
            .map(DocumentWorkflowAction::getAction)
            .collect(toSet());

    /**
     * Publishing the branch is disallowed while the project is still unapproved.
     */
    private static final Set<String> OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_UNAPPROVED = Stream.of(publishBranch())
            .map(DocumentWorkflowAction::getAction)
            .collect(toSet());

    /**
     * Publishing the branch is disallowed once the project has been merged.
     */
    private static final Set<String> OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_MERGED = Stream.of(publishBranch())
            .map(DocumentWorkflowAction::getAction)
            .collect(toSet());

    private final ProjectWorkflowContext context;

    WpmProjectHints(final ProjectWorkflowContext context) {
        this.context = context;
    }

    public Map<String, Serializable> hints(final Map<String, Serializable> upstreamHints) {
        return getProjectHints(requireNonNull(upstreamHints, "You must provide a non-null hints map"));
    }

    private Map<String, Serializable> getProjectHints(final Map<String, Serializable> upstreamHints) {
        final Project project = context.getProject();

        // This returns the caller's own map, not a copy. A project exception takes precedence,
        // even with no project or the master project.
        if (!context.getProjectException().isPresent() && (project == null || isMaster(project))) {
            // No project context: the upstream hints apply unchanged.
            return upstreamHints;
        }

        // Work on a copy so the upstream map is never changed. disableActions still checks its
        // keys to decide what to override.
        final Map<String, Serializable> wpmHints = new HashMap<>(upstreamHints);
        if ( context.getProjectException().isPresent() ) {
            // A project exception occurred: report its error code as a hint.
            final String errorCode = context.getProjectException()
                    .map(ProjectException::getErrorCode)
                    /*
                     * Falls back to 'UNKNOWN_PROJECT_EXCEPTION' when the exception has no error code.
                     */
                    .map(Enum::name)
                    .orElse("UNKNOWN_PROJECT_EXCEPTION");

            wpmHints.put(PROJECT_ERROR_CODE, errorCode);

        } else {
            // The project is non-null here because the early return covers a null project without
            // an exception.
            requireNonNull(project);

            // Branching is only allowed while the project is unapproved.
            if (!UNAPPROVED.equals(project.getState())) {
                // This runs before the switch, so the per-state sets add to it. For example,
                // RUNNING disables branch, obtainEditableInstance and removeBranch.
                disableActions(OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_NOT_UNAPPROVED, upstreamHints, wpmHints);
            }

            // Show the next possible actions in the editor depending on the state of the project.
            // The explicit exhaustive switch statement ensures all possible cases are handled when
            // a new project state is introduced.
            switch (project.getState()) {
                case UNAPPROVED: {
                    disableActions(OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_UNAPPROVED, upstreamHints, wpmHints);
                    break;
                }
                case APPROVED:
                case START_RUNNING:
                case RUNNING:
                case STOP_RUNNING: {
                    disableActions(OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_APPROVED_OR_RUNNING, upstreamHints, wpmHints);
                    break;
                }
                case IN_REVIEW: {
                    final Review review = context.getReview();
                    // Without a review, no review hints are added, and only the branch restriction
                    // from above applies.
                    if (review != null) {
                        wpmHints.put(REVIEW_STATUS, review);

                        disableActions(OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_IN_REVIEW, upstreamHints, wpmHints);

                        // Unlike disableActions, these puts add the keys even when upstream did
                        // not offer the action. The obtainEditableInstance value put below
                        // replaces the false set just above.
                        wpmHints.put(WpmDocumentWorkflowAction.approve().getAction(), review.isApproveEnabled());
                        wpmHints.put(WpmDocumentWorkflowAction.reject().getAction(), review.isRejectEnabled());
                        wpmHints.put(WpmDocumentWorkflowAction.reattachReview().getAction(), review.isRejected());
                        // When the review is rejected, editing and removing the branch become available again.
                        wpmHints.put(obtainEditableInstance().getAction(), review.isRejected());
                        wpmHints.put(WpmDocumentWorkflowAction.removeBranch().getAction(), review.isRejected());
                    }
                    break;
                }
                case MERGED: {
                    disableActions(OPTIONALLY_DISALLOWED_COMMUNITY_ACTIONS_PROJECT_MERGED, upstreamHints, wpmHints);
                    break;
                }
                case ADDING_CHANNELS:
                case UPDATING:
                case UPDATE_CONFLICT:
                case MERGING:
                case MERGE_CONFLICT:
                case DELETING:
                case DELETED: {
                    // No specific hints to be disabled for these project states
                    break;
                }
                // Reached only for a project state that is not listed above.
                default: {
                    throw new IllegalStateException("Case for state " + project.getState() + " is not implemented.");
                }
            }
        }
        return wpmHints;
    }

    /**
     * For each disallowed action that is present in the upstream hints, override the hint by setting it explicitly
     * to false.
     */
    private void disableActions(final Set<String> disallowedActions, final Map<String, ?> upstreamHints, final Map<String, Serializable> wpmHints) {
        // Only actions offered upstream are set to false. An action missing upstream stays missing
        // instead of appearing as false.
        disallowedActions.forEach(action -> {
            if (upstreamHints.containsKey(action)) {
                wpmHints.put(action, false);
            }
        });
    }
}
