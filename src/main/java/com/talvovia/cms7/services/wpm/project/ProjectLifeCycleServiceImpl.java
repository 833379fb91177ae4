/*
 * Applies named life-cycle transitions to a project stored in the repository. transition checks
 * the name against the ProjectLifeCycleTransition names. performTransition then loads the project
 * by business key in a fresh impersonated session and checks the transition against the current
 * state. It sets the next state and runs that transition's side effects on channels, document
 * branches, external id and running fields, then stores or deletes the project. The session is
 * saved if it has pending changes and is logged out in a finally block. A successful save also
 * calls invalidate on the project service.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleTransitionUtils;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;
import com.talvovia.repository.wpm.project.ErrorCode;
import com.talvovia.repository.wpm.project.ImpersonatingSessionSupplier;
import com.talvovia.cms7.targeting.Invalidatable;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles project transitions.
 */
public class ProjectLifeCycleServiceImpl implements ProjectLifeCycleService {

    private static final Logger log = LoggerFactory.getLogger(ProjectLifeCycleServiceImpl.class);

    /**
     * Holds the names of every transition enum constant, built once; accepts is a plain membership
     * test on these strings.
     */
    private static final Set<?> transitionNames = Stream.of(ProjectLifeCycleTransition.values())
                                                               .map(ProjectLifeCycleTransition::transitionName)
                                                               .collect(Collectors.toSet());

    private ProjectDAO projectDAO;
    private ImpersonatingSessionSupplier sessionSupplier;
    private ProjectChannelService projectChannelService;
    private ProjectDocumentService projectDocumentService;
    /**
     * Cast to Invalidatable after each save that had changes, so the injected service must
     * implement that interface.
     */
    private ProjectService invalidatableProjectService;

    @Override
    public boolean accepts(final String transition) {
        return transitionNames.contains(transition);
    }

    @Override
    public void transition(final String transition, final String projectBusinessKey, final String externalId) throws LifeCycleException {
        log.debug("transition {} requested for project {}, externalId = {}", transition, projectBusinessKey, externalId);

        // Unknown names fail with IllegalArgumentException before any session is opened.
        if (!accepts(transition)) {
            final String message = String.format(
                    "Transition '%s' for project with business key '%s' is not allowed, this service only " +
                            "accepts transitions %s",
                    transition, projectBusinessKey, transitionNames);
            throw new IllegalArgumentException(message);
        }

        final ProjectLifeCycleTransition lifeCycleTransition =
                LifeCycleTransitionUtils.toTransitionEnum(transition, ProjectLifeCycleTransition.class);
        performTransition(projectBusinessKey, externalId, lifeCycleTransition);
    }

    private void performTransition(final String projectBusinessKey, final String externalId,
                                   final ProjectLifeCycleTransition transition) throws LifeCycleException {
        // Each transition gets its own session, and the finally block below saves it and logs it
        // out.
        final Session session = sessionSupplier.createImpersonatedSession();

        try {
            // retrieve the Project POJO instance from the repository by business key
            final Project project = projectDAO.getByBusinessKey(projectBusinessKey, session);

            final ProjectState currentState = project.getState();
            // Allowed transitions depend only on the stored current state, so a transition that is
            // valid by name may still be refused here with TRANSITION_NOT_ALLOWED.
            final Set<ProjectLifeCycleTransition> allowedTransitions = ProjectStateUtil.getAllowedTransitions(currentState);

            if (!allowedTransitions.contains(transition)) {
                final String message = String.format("Transition %s not allowed for %s, allowed transitions are: %s ",
                        transition, project, allowedTransitions);
                throw new LifeCycleException(message, ErrorCode.TRANSITION_NOT_ALLOWED);
            }

            final ProjectState nextState = ProjectStateUtil.getNextState(currentState, transition);
            // The new state is only set on the object here; each handled case below writes it
            // through projectDAO or deletes the project.
            project.setState(nextState);

            log.info("Project {} changed state from {} to {} due to transition {}",
                    project.getId(), currentState, nextState, transition);

            // A null or unchanged externalId keeps the stored one, while a different one replaces
            // it and links the project to the new external process.
            if (externalId != null && !externalId.equals(project.getExternalId())) {
                log.debug("transition {} triggered a new external process with externalId {}", transition, externalId);
                project.setExternalId(externalId);
            }

            // A LifeCycleException thrown inside a case skips that case's update call, though the
            // finally block still saves any changes already pending in the session.
            switch (transition) {
                case UPDATE:
                case UPDATE_FAIL:
                case UPDATE_SUCCESS:
                case ADD_CHANNELS_COMPLETED:
                case ADD_CHANNELS_STARTED:
                    // only the next state is stored
                    projectDAO.update(project, session);
                    break;
                // Locking is checked before update, so a project whose channels could not all be
                // locked does not get its new state written by update.
                case START_REVIEW:
                    // locks channels
                    if (!projectChannelService.lockChannels(project, session)) {
                        final String message = String.format("Failed to lock one or more branches for %s", project);
                        throw new LifeCycleException(message, ErrorCode.CHANNEL_LOCK_FAILED);
                    }

                    projectDAO.update(project, session);
                    break;
                case CANCEL_REVIEW:
                case RESTART:
                    // removes lock on the channel
                    if (!projectChannelService.unlockChannels(project, session)) {
                        final String message = String.format("Failed to unlock one or more branches for  %s", project);
                        throw new LifeCycleException(message, ErrorCode.CHANNEL_UNLOCK_FAILED);
                    }

                    // Cancelling or restarting detaches the project from any external process.
                    project.setExternalId(null);

                    // a restart also clears the reintegration and update results
                    if (transition == ProjectLifeCycleTransition.RESTART) {
                        project.setJsonReintegrationResult(null);
                        project.setJsonUpdateResult(null);
                    }
                    // reset the running fields and business key
                    clearRunningFields(session, project);
                    // The running fields were just written through updateFields; the business key
                    // is updated next, and the full project with its new state is stored last.
                    projectDAO.updateBusinessKey(project, session);

                    projectDAO.update(project, session);
                    break;
                case FINALIZE_REVIEW:
                    projectDAO.update(project, session);
                    break;
                case MERGE:
                case MERGE_FAIL:
                    projectDAO.update(project, session);
                    break;
                // Channel deletion must succeed before the external id and running fields are
                // cleared and the merged state is stored.
                case MERGE_SUCCESS:
                    // delete branches
                    // if one or more channels could not be deleted then throw an exception.
                    if (!projectChannelService.deleteChannels(project, session)) {
                        final String message = String.format("Failed to delete one or more branches for %s", project);
                        throw new LifeCycleException(message, ErrorCode.CHANNEL_DELETE_FAILED);
                    }

                    // make sure the projectInfo is no longer related to the external id for the merge process
                    project.setExternalId(null);
                    clearRunningFields(session, project);
                    projectDAO.update(project, session);
                    break;
                case DELETE:
                    // project cleanup - removes the channel and document branches
                    // if not all the Channel/Document branches could be deleted then throw an exception
                    deleteChannelAndDocumentBranches(session, project);
                    // Reached only when every channel and document branch deletion succeeded,
                    // because the call above throws otherwise.
                    projectDAO.delete(project, session);
                    break;
                default:
                    final String message = String.format("Unsupported transition: %s", transition);
                    // Any transition without a case here, even one that is accepted and allowed,
                    // ends in IllegalStateException.
                    throw new IllegalStateException(message);
            }
        } catch (WpmIllegalStateException e) {
            // DAO state errors become a LifeCycleException that keeps their error codes, while
            // repository errors are rethrown unchecked.
            throw new LifeCycleException(e.getMessage(), e.getErrorCodes());
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        } finally {
            saveAndLogout(session);
        }
    }

    private void deleteChannelAndDocumentBranches(final Session session, final Project project)
            throws LifeCycleException {
        // Both deletions run before any check, so a failed channel deletion does not stop document
        // dissociation. The error code then tells which part failed: both false gives
        // CHANNEL_OR_DOCUMENT_BRANCH_DELETE_FAILED, channels alone gives CHANNEL_DELETE_FAILED,
        // and documents alone gives DOCUMENT_BRANCH_DELETE_FAILED.
        boolean allChannelsDeleted = projectChannelService.deleteChannels(project, session);
        boolean allDocumentBranchesDeleted = projectDocumentService.deleteBranches(project, session);
        if (!allChannelsDeleted && !allDocumentBranchesDeleted) {
            final String message = String.format("Failed to delete one or " +
                    "more channel or document branches for %s", project);
            throw new LifeCycleException(message, ErrorCode.CHANNEL_OR_DOCUMENT_BRANCH_DELETE_FAILED);
        }
        if (!allChannelsDeleted) {
            final String message = String.format("Failed to delete one or more channel branches for %s", project);
            throw new LifeCycleException(message, ErrorCode.CHANNEL_DELETE_FAILED);
        }
        if (!allDocumentBranchesDeleted) {
            final String message = String.format("Failed to delete one or more document branches for %s", project);
            throw new LifeCycleException(message, ErrorCode.DOCUMENT_BRANCH_DELETE_FAILED);
        }
    }

    /**
     * Nulls the start and stop running values and writes only these fields with updateFields;
     * callers still call update to store the rest of the project.
     */
    private void clearRunningFields(final Session session, final Project project)
            throws RepositoryException, WpmIllegalStateException {
        project.setStartRunningFrom(null);
        project.setStopRunningAfter(null);
        projectDAO.updateFields(project, session);
    }

    /**
     * Called from a finally block, so an exception thrown here replaces any exception already
     * leaving performTransition.
     */
    private void saveAndLogout(final Session session) {
        try {
            if (session.hasPendingChanges()) {
                // invalidate runs only after a successful save that had real changes.
                session.save();
                Invalidatable.class.cast(invalidatableProjectService).invalidate();
            }
        } catch (RepositoryException e) {
            try {
                // On a failed save, any pending changes are discarded before the session is logged
                // out.
                if (session.isLive() && session.hasPendingChanges()) {
                    session.refresh(false);
                }
                throw new RuntimeRepositoryException(e);
            } catch (RepositoryException e1){
                throw new RuntimeRepositoryException(e1);
            }
        } finally {
            // Logout runs on every path, including failed saves.
            session.logout();
        }
    }

    public void setProjectDAO(final ProjectDAO projectDAO) {
        this.projectDAO = projectDAO;
    }

    public void setProjectChannelService(final ProjectChannelService projectChannelService) {
        this.projectChannelService = projectChannelService;
    }

    public void setProjectDocumentService(final ProjectDocumentService projectDocumentService) {
        this.projectDocumentService = projectDocumentService;
    }

    public void setSessionSupplier(final ImpersonatingSessionSupplier sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    public void setInvalidatableProjectService(final ProjectService invalidatableProjectService) {
        this.invalidatableProjectService = invalidatableProjectService;
    }

}
