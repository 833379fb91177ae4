/*
 * Runs each review workflow step through the WPM workflow service while holding a lock obtained by
 * waitForLock for the project id, and turns lock failures into WpmWorkflowException. The lock
 * manager comes in through the constructor, while the workflow and message services are set
 * through setters and must be set before any operation runs. Rejecting an item also stores the
 * reject message inside the same locked block. Reading the review state takes no lock and converts
 * the workflow's per-item approval and rejection maps into a Review.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageService;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowState;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.jcr.Session;

import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockManagerUtils;
import org.talvovia.cms7.services.lock.LockResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides review workflow operations for projects, each executed while holding a lock on the project.
 */
public final class ProjectWorkflowServiceImpl implements ProjectWorkflowService {

    private static final Logger log = LoggerFactory.getLogger(ProjectWorkflowServiceImpl.class);

    /**
     * Both are passed to waitForLock, as the maximum wait in milliseconds and as the wait
     * interval.
     */
    public static final int MAX_WAIT_MILLIS = 10_000;
    public static final int WAIT_INTERVAL = 50;

    private final LockManager lockManager;
    private WpmProjectWorkflowService wpmProjectWorkflowService;
    private ProjectMessageService projectMessageService;

    /**
     * @param lockManager for resource locking
     */
    public ProjectWorkflowServiceImpl(final LockManager lockManager) {
        this.lockManager = lockManager;
    }

    public void setWpmProjectWorkflowService(final WpmProjectWorkflowService wpmProjectWorkflowService) {
        this.wpmProjectWorkflowService = wpmProjectWorkflowService;
    }

    public void setProjectMessageService(final ProjectMessageService projectMessageService) {
        this.projectMessageService = projectMessageService;
    }

    @Override
    public void requestReview(final String userId, final ProjectInfo projectInfo) {
        log.debug("Start review process for {}", projectInfo);
        executeLocked(projectInfo.getId(), (lockResource) -> {
            final Set<String> itemIds = projectInfo.getItemIds();
            // The returned process instance id is only logged here, not stored on the project.
            final String processInstanceId = wpmProjectWorkflowService.requestWorkflowProcess(userId, projectInfo.getBusinessKey(), itemIds);
            log.debug("Started review process for {}, externalId = {}", projectInfo, processInstanceId);
        });
    }

    @Override
    public void approveItem(final String userId, final Project project, final String itemId) {
        log.debug("Approve item {} of {}", itemId, project);
        executeLocked(project.getId(), (lockResource) -> {
            wpmProjectWorkflowService.approveItem(userId, project.getBusinessKey(),  itemId, project.getExternalId());
        });
    }


    @Override
    public void rejectItem(final Project project, final Message rejectMessage, final Session systemSession) {
        log.debug("Reject item {} of {}", rejectMessage.getItemId(), project);
        executeLocked(project.getId(), (lockResource) -> {

            // The acting user is the message's creator. The message is stored only after the
            // workflow reject returns, so a failing reject stores no message.
            wpmProjectWorkflowService.rejectItem(rejectMessage.getCreatedBy(), project.getBusinessKey(), rejectMessage.getItemId(), project
                    .getExternalId());
            projectMessageService.addMessage(rejectMessage, systemSession);
        });
    }

    @Override
    public void resetItem(final String userId, final Project project, final String itemId) {
        log.debug("reset item {} of {}", itemId, project);
        executeLocked(project.getId(), (lockResource) -> {
            wpmProjectWorkflowService.resetItem(userId, project.getBusinessKey(), itemId, project.getExternalId());

        });

    }

    @Override
    public void removeItem(final String userId, final Project project, final String itemId) {
        log.debug("remove item {} of {}", itemId, project);
        executeLocked(project.getId(), (lockResource) -> {
            wpmProjectWorkflowService.removeItem(userId, project.getBusinessKey(), itemId, project.getExternalId());
        });
    }

    @Override
    public void cancelReview(final String userId, final ProjectInfo projectInfo) {
        log.debug("Cancel review request for {}", projectInfo);
        executeLocked(projectInfo.getId(), (lockResource) -> {
            wpmProjectWorkflowService.cancel(userId, projectInfo.getBusinessKey(), projectInfo.getExternalId());
        });
    }

    @Override
    public Optional<Review> getReviewState(final String userId, final Project project, final String itemId) {
        // Goes on to the workflow lookup when the project is in review or already has an external
        // id; only a project that is neither returns empty without calling the workflow service.
        if (!project.getState().equals(ProjectState.IN_REVIEW) && null == project.getExternalId()) {
            return Optional.empty();
        }

        final WpmProjectWorkflowState state = wpmProjectWorkflowService.getState(userId, project.getBusinessKey(), project.getExternalId());

        // A null state from the workflow service is logged and reported as no review, not as an
        // error.
        if (null == state) {
            log.warn("Cannot get review state for project '{}'", project);
            return Optional.empty();
        }

        // An item missing from either map yields a null collection, which the builder counts as
        // zero.
        return Optional.of(new ReviewImpl.Builder(itemId)
                .approvals((Collection) state.getItemApprovalMap().get(itemId))
                .rejects((Collection) state.getItemRejectionMap().get(itemId))
                .requiredApprovals(state.getRequiredAccepts())
                .userId(userId)
                .build());
    }

    /**
     * The try-with-resources closes the lock after the consumer returns or throws. Runtime
     * exceptions from the consumer propagate unchanged, while lock and timeout failures are
     * wrapped in WpmWorkflowException.
     */
    private void executeLocked(final String projectId, final Consumer<LockResource> execution) {
        try (final LockResource lockResource = LockManagerUtils.waitForLock(lockManager,
                projectId,
                WAIT_INTERVAL,
                MAX_WAIT_MILLIS)) {
            execution.accept(lockResource);
        } catch (LockException | TimeoutException e) {
            throw new WpmWorkflowException("Could not acquire lock.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new WpmWorkflowException("Interrupted while holding the lock.", e);
        }
    }
}
