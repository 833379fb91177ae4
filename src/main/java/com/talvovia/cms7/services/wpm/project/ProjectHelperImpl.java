/*
 * Runs project workflow operations: creating and editing projects, moving them through lifecycle
 * transitions, and branching, updating, reintegrating and deleting their channels. The public
 * entry points validate input or trigger a lifecycle transition synchronously. For the long merge
 * and branch jobs, they then hand the work to a CompletableFuture on the common fork-join pool.
 * That background work runs in impersonated sessions from the session supplier, and each one is
 * logged out in a finally block. Each session save in the class goes through save, which also
 * calls invalidate on the project service. Outcomes are reported as stored system messages, as
 * JSON results written onto the project, and as WpmEvents posted to the event service.
 */
package com.talvovia.cms7.services.wpm.project;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleTransition;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageService;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.Actions;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentReintegrationResult;
import com.talvovia.cms7.services.wpm.project.model.MergeDTO;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;
import com.talvovia.cms7.services.wpm.project.model.ReintegrationResult;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;
import com.talvovia.cms7.services.wpm.project.model.UpdateResult;
import com.talvovia.cms7.services.wpm.project.model.message.ActionStage;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.ErrorCode;
import com.talvovia.repository.wpm.project.ImpersonatingSessionSupplier;
import com.talvovia.cms7.targeting.Invalidatable;
import com.talvovia.repository.wpm.project.ProjectLocalizationService;

import java.sql.Date;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockManagerUtils;
import org.talvovia.cms7.services.lock.LockResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectHelperImpl implements ProjectHelper {

    private static final Logger log = LoggerFactory.getLogger(ProjectHelperImpl.class);
    /**
     * One mapper instance is shared by all calls, including the background merge tasks, to turn
     * ReintegrationResult and UpdateResult into JSON strings stored on the project. Jackson's
     * ObjectMapper may be shared across threads once configured, and nothing configures it here.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Collaborators are injected through the setters below and stay null until set; an operation
     * that reaches an unset one fails with NullPointerException.
     */
    private ProjectService projectService;
    private ProjectLocalizationService projectLocalizationService;
    private ProjectMessageService projectMessageService;
    private ProjectDAO projectDAO;
    private ProjectChannelService projectChannelService;
    private ProjectDocumentService projectDocumentService;
    private ProjectLifeCycleService projectLifeCycleService;
    private ProjectActionAuthorizer projectActionAuthorizer;
    private ImpersonatingSessionSupplier sessionSupplier;
    private ProjectWorkflowService projectWorkflowService;
    private ProjectEventService projectEventService;
    private ProjectScheduleService projectScheduleService;

    public void setProjectWorkflowService(final ProjectWorkflowService projectWorkflowService) {
        this.projectWorkflowService = projectWorkflowService;
    }

    public void setProjectService(final ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setProjectLocalizationService(final ProjectLocalizationService projectLocalizationService) {
        this.projectLocalizationService = projectLocalizationService;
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

    public void setProjectLifeCycleService(final ProjectLifeCycleService projectLifeCycleService) {
        this.projectLifeCycleService = projectLifeCycleService;
    }

    public void setProjectActionAuthorizer(final ProjectActionAuthorizer projectActionAuthorizer) {
        this.projectActionAuthorizer = projectActionAuthorizer;
    }

    public void setSessionSupplier(final ImpersonatingSessionSupplier sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    public void setProjectMessageService(final ProjectMessageService projectMessageService) {
        this.projectMessageService = projectMessageService;
    }

    public void setProjectEventService(ProjectEventService projectEventService) {
        this.projectEventService = projectEventService;
    }

    public void setProjectScheduleService(final ProjectScheduleService projectScheduleService) {
        this.projectScheduleService = projectScheduleService;
    }

    @Override
    public void startRunning(final Project project, final String userID, final Session session) {
        try {
            projectScheduleService.startRunning(project, session);
        } catch (RepositoryException | WpmIllegalStateException e) {
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public void stopRunning(final Project project, final String userID, final Session session) {
        try {
            projectScheduleService.stopRunning(project, session);
        } catch (RepositoryException | WpmIllegalStateException e) {
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public String create(final Project project, final String userId, final Session session) {
        project.setState(ProjectState.UNAPPROVED);
        project.setId(null);
        try {
            // Validation runs against an instant two seconds in the past rather than exactly now.
            // An invalid project raises WpmIllegalStateException, which is logged at debug and
            // rethrown wrapped before anything is written.
            ProjectValidator.validateProject(project, Instant.now().minusSeconds(2));
            final String id = projectDAO.create(project, session);
            // Reads the stored project back by its new id so the event below carries the persisted
            // form. The session is saved only after this read.
            final Project savedProject = projectDAO.getById(id, session);
            save(session);
            // The interval update runs after save and uses the input project object, not the
            // reloaded one.
            projectScheduleService.updateRunningInterval(project, session);
            log.debug("Created project {}", savedProject);
            // The event is posted only when every step above has succeeded; a RepositoryException
            // from any of them is logged at warn and rethrown wrapped.
            final WpmEvent wpmEvent = projectEventService.newInstance(savedProject, userId, Action.createProject);
            projectEventService.post(wpmEvent, Instant.now());
            return project.getId();
        } catch (final WpmIllegalStateException e) {
            log.debug("Invalid project {} because {}", project, e.getMessage());
            throw new WpmWorkflowException(e);
        } catch (final RepositoryException e) {
            log.warn("Could not create project {}", project, e);
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public void saveProjectFields(final Project project, final String userId, final Session session) {

        try {
            ProjectValidator.validateProject(project, Instant.now().minusSeconds(2));
            projectDAO.updateFields(project, session);
            projectScheduleService.updateRunningInterval(project, session);
            final WpmEvent wpmEvent = projectEventService.newInstance(project, userId, Action.saveProjectFields);
            projectEventService.post(wpmEvent, Instant.now());
            save(session);
            log.debug("Updated title and description for project {}", project);

        } catch (final WpmIllegalStateException e) {
            log.info("Input invalid: {}", e.getMessage());
            throw new WpmWorkflowException(e);
        } catch (final RepositoryException e) {
            log.warn("Could not update project {}", project, e);
            throw new WpmWorkflowException(e);
        }
    }


    /**
     * Background body of startReintegration. It merges channels first and documents only when
     * every channel merged, stores the result on the project, then fires MERGE_SUCCESS or
     * MERGE_FAIL and stores a system message. The returned result is the same object attached to
     * projectInfo, so both see the same flags.
     */
    private ReintegrationResult reintegrateProject(final MergeDTO dto) {

        final ReintegrationResult reintegrationResult = new ReintegrationResult();
        final ProjectInfo projectInfo = dto.getProjectInfo();
        projectInfo.setReintegrationResult(reintegrationResult);

        final Session workflowUser = sessionSupplier.createImpersonatedSession();
        try {
            // Discards any unsaved changes the impersonated session may carry, so the merge starts
            // from the persisted state.
            workflowUser.refresh(false);

            reintegrateChannels(dto, workflowUser, reintegrationResult);

            // Documents are skipped when any channel failed; in that case reintegrateChannels has
            // already set the document map to empty.
            if (reintegrationResult.isSuccess()) {
                final List<DocumentReintegrationResult> result = projectDocumentService.reintegrate(projectInfo.getDocuments(), workflowUser);
                // Keyed by document UUID. Collectors.toMap throws IllegalStateException if two
                // results share a UUID; that exception is not caught here and ends in the future's
                // exceptionally handler.
                reintegrationResult.setDocuments(result.stream().collect(Collectors.toMap(DocumentInfo::getUuid, drr -> drr)));
            }

            reintegrationResult.setReintegratedAt(Date.from(Instant.now()));
            reintegrationResult.setUserId(dto.getUserId());

            // Storing the report can itself fail and flip success to false, which then selects
            // MERGE_FAIL below. For example, all channels and documents merge but the JSON write
            // fails: the result is MERGE_FAIL and an onError message.
            saveReintegrationResult(workflowUser, reintegrationResult, projectInfo.getId());

            final ProjectLifeCycleTransition transition = reintegrationResult.isSuccess() ?
                    ProjectLifeCycleTransition.MERGE_SUCCESS :
                    ProjectLifeCycleTransition.MERGE_FAIL;
            // Calls the lifecycle service directly, so unlike performTransition no WpmEvent is
            // posted for the end of the merge. A LifeCycleException is wrapped and, because this
            // runs inside the async task, ends as a null future result without the message below
            // being stored.
            projectLifeCycleService.transition(transition.transitionName(), projectInfo.getBusinessKey(), projectInfo.getExternalId());
            final Message message = projectInfo.createMessage(dto.getUserId(), Action.reintegrateProject, null)
                    .setActionStage(reintegrationResult.isSuccess() ? ActionStage.onCompleted : ActionStage.onError)
                    .setSystemMessage(true);
            // The message is persisted in the same impersonated session, through the save inside
            // sendMessageOperation, before the finally block logs the session out.
            sendMessageOperation(message, workflowUser);
        } catch (RepositoryException | LifeCycleException e) {
            throw new WpmWorkflowException(e);
        } finally {
            if (workflowUser != null) {
                workflowUser.logout();
            }
        }
        return reintegrationResult;
    }

    /**
     * Reloads the project in the workflow session, writes the serialized result into its JSON
     * field and persists it. Repository, validation and JSON failures are logged and recorded as
     * success=false instead of thrown, so the caller still performs its transition and message. A
     * WpmWorkflowException from save is not in the catch list and propagates.
     */
    private void saveReintegrationResult(final Session workflowUser, final ReintegrationResult reintegrationResult, final String projectId) {
        try {
            final Project project = projectDAO.getById(projectId, workflowUser);
            // Serialization happens before success could be cleared here, so the stored JSON holds
            // the result as it stood when written.
            project.setJsonReintegrationResult(objectMapper.writeValueAsString(reintegrationResult));
            projectDAO.update(project, workflowUser);
            save(workflowUser);
        } catch (RepositoryException | WpmIllegalStateException | JsonProcessingException e) {
            reintegrationResult.setSuccess(false);
            log.error("Unable to store reintegration report for project '{}'", projectId, e);
        }
    }

    /**
     * Merges all project channels in one call and counts the merge as successful only when every
     * MergeResult succeeded. An empty result map counts as success, since allMatch over no
     * elements is true.
     */
    private void reintegrateChannels(final MergeDTO dto, final Session workflowUser, final ReintegrationResult reintegrationResult) {
        try {
            final Map<String, MergeResult> results = projectChannelService.reintegrate(dto, workflowUser);
            reintegrationResult.setChannels(results);
            reintegrationResult.setSuccess(results.values().stream().allMatch(MergeResult::isSuccess));
            if (reintegrationResult.isSuccess()) {
                // Persists merged channels only when all of them succeeded; otherwise the refresh
                // below drops every pending channel change, so no partial merge is saved.
                save(workflowUser);
            } else {
                // An empty document map records that documents were not attempted.
                reintegrationResult.setDocuments(Collections.emptyMap());
                log.info("One of the channels has a merge conflict. Return result so frontend can decide which conflicts to override / ignore.");
                workflowUser.refresh(false);
            }
        } catch (RepositoryException e) {
            reintegrationResult.setSuccess(false);
            log.error("Unable to persist channel reintegration '{}'", dto.getProjectInfo().getId(), e);
        }
    }

    @Override
    public Future<ReintegrationResult> startReintegration(final MergeDTO dto) {
        final Project project = dto.getProject();
        final WpmEvent wpmEvent = projectEventService.newInstance(project, dto.getUserId(), Action.reintegrateProject);
        performTransition(ProjectLifeCycleTransition.MERGE, project, wpmEvent);

        final String projectId = dto.getProjectInfo().getId();
        return CompletableFuture.supplyAsync(() -> reintegrateProject(dto))
                .exceptionally(e -> {
                    log.error("Updating project with id '{}' failed.", projectId, e);
                    return null;
                });
    }

    /**
     * Background body of startUpdate. It updates channels only, with no document step, stores the
     * UpdateResult on the project, then fires UPDATE_SUCCESS or UPDATE_FAIL. Unlike
     * reintegrateProject, the closing transition goes through performTransition, so an
     * updateProject event is posted and no message is stored.
     */
    private UpdateResult update(final MergeDTO dto) {

        final UpdateResult updateResult = new UpdateResult();
        final ProjectInfo projectInfo = dto.getProjectInfo();
        projectInfo.setUpdateResult(updateResult);

        final Session workflowUser = sessionSupplier.createImpersonatedSession();
        try {
            workflowUser.refresh(false);
            updateChannels(dto, workflowUser, updateResult);

            updateResult.setUpdatedAt(Date.from(Instant.now()));
            updateResult.setUserId(dto.getUserId());

            // As with merges, a failed report write inside saveUpdateResult turns a successful
            // channel update into UPDATE_FAIL.
            saveUpdateResult(workflowUser, updateResult, projectInfo.getId());

            final Project project = dto.getProject();
            final ProjectLifeCycleTransition transition = updateResult.isSuccess() ?
                    ProjectLifeCycleTransition.UPDATE_SUCCESS :
                    ProjectLifeCycleTransition.UPDATE_FAIL;
            final WpmEvent event = projectEventService.newInstance(project, dto.getUserId(), Action.updateProject);
            performTransition(transition, project, event);
        } catch (RepositoryException e) {
            throw new WpmWorkflowException(e);
        } finally {
            if (workflowUser != null) {
                workflowUser.logout();
            }
        }
        return updateResult;
    }

    /**
     * Uses the same success rule as reintegrateChannels, including success on an empty map, but
     * leaves the result's documents untouched.
     */
    private void updateChannels(final MergeDTO dto, final Session workflowUser, final UpdateResult updateResult) {
        try {
            final Map<String, MergeResult> results = projectChannelService.update(dto, workflowUser);
            updateResult.setChannels(results);
            updateResult.setSuccess(results.values().stream().allMatch(MergeResult::isSuccess));
            if (updateResult.isSuccess()) {
                save(workflowUser);
            } else {
                log.info("One of the channels has a merge conflict. Return result so frontend can decide which conflicts to override / ignore.");
                // Drops the pending changes of the failed update, so none of the conflicting
                // channel changes are saved.
                workflowUser.refresh(false);
            }
        } catch (RepositoryException e) {
            updateResult.setSuccess(false);
            log.error("Unable to persist channel reintegration '{}'", dto.getProjectInfo().getId(), e);
        }
    }

    /**
     * Counterpart of saveReintegrationResult for UpdateResult. It writes the JSON to the project's
     * update field with the same failure handling.
     */
    private void saveUpdateResult(final Session workflowUser, final UpdateResult updateResult, final String projectId) {
        try {
            final Project project = projectDAO.getById(projectId, workflowUser);
            project.setJsonUpdateResult(objectMapper.writeValueAsString(updateResult));
            projectDAO.update(project, workflowUser);
            save(workflowUser);
        } catch (RepositoryException | WpmIllegalStateException | JsonProcessingException e) {
            updateResult.setSuccess(false);
            log.error("Unable to store reintegration report for project '{}'", projectId, e);
        }
    }

    @Override
    public Future<UpdateResult> startUpdate(final MergeDTO dto) {
        final Project project = dto.getProject();

        final WpmEvent event = projectEventService.newInstance(project, dto.getUserId(), Action.updateProject);
        performTransition(ProjectLifeCycleTransition.UPDATE, project, event);

        final String projectId = dto.getProjectInfo().getId();
        return CompletableFuture.supplyAsync(() -> update(dto))
                .exceptionally(e -> {
                    log.error("Updating project with id '{}' failed.", projectId, e);
                    return null;
                });
    }

    @Override
    public Future<Void> startBranchChannels(final LockManager lockManager,
                                            final ProjectInfo projectInfo,
                                            final List<Channel> channels,
                                            final String userId) {

        // Mount ids are collected up front only for the log lines.
        final List<String> mountIds = channels.stream().map(Channel::getMountId).collect(Collectors.toList());
        final Project project = projectInfo.getProject();
        final String projectId = project.getId();

        final WpmEvent addChannelsStarted = projectEventService.newInstance(project, userId, Action.addChannel);
        performTransition(ProjectLifeCycleTransition.ADD_CHANNELS_STARTED, project, addChannelsStarted);
        return CompletableFuture.runAsync(() -> {

                            log.debug("Started {} for channels with mountIds '{}' on project '{}'", Action.addChannel, mountIds, projectId);

                            branchChannels(lockManager, projectInfo, channels, userId);

                            // A fresh event instance is created for the completion transition
                            // rather than reusing the started one.
                            final WpmEvent addChannelsCompleted = projectEventService.newInstance(project, userId, Action.addChannel);
                            performTransition(ProjectLifeCycleTransition.ADD_CHANNELS_COMPLETED, project, addChannelsCompleted);
                        }
                )
                .exceptionally(e -> {
                    log.warn("Exception during adding of channels with mountIds  '{}' on project '{}'", mountIds, projectId, e);
                    return null;
                });
    }

    @Override
    public void restart(final Project project, final String userId) {
        final WpmEvent event = projectEventService.newInstance(project, userId, Action.restartProject);
        performTransition(ProjectLifeCycleTransition.RESTART, project, event);
    }

    @Override
    public void delete(final ProjectInfo projectInfo, final String userId) {
        final Project project = projectInfo.getProject();
        final WpmEvent wpmEvent = projectEventService.newInstance(project, userId, Action.deleteProject);
        performTransition(ProjectLifeCycleTransition.DELETE, project, wpmEvent);
    }

    /**
     * Branches channels one at a time, each under a per-mount lock, so concurrent branch or delete
     * requests for the same mount wait for each other. A lock or interrupt problem on one channel
     * stores an error message, and the loop moves on to the next channel.
     */
    private void branchChannels(final LockManager lockManager,
                                final ProjectInfo projectInfo,
                                final List<Channel> channels,
                                final String userId) {

        final Action action = Action.addChannel;

        for (Channel channel : channels) {
            final String mountId = channel.getMountId();
            // Uses the same key format as deleteChannel; for example, mountId m1 gives
            // branching.m1. Sharing this key is what serializes branching and deleting of one
            // mount.
            final String lockKey = "branching." + mountId;

            // waitForLock receives 1000 and 60000 milliseconds here. The try-with-resources
            // releases the lock once branchChannel returns or throws.
            try (LockResource ignore = LockManagerUtils.waitForLock(lockManager, lockKey, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(60))) {
                final BranchResult branchResult = branchChannel(projectInfo, channel, userId);
                log.debug("Completed {} for {} on project {}, result:{},{}",
                        action, mountId, projectInfo.getId(), branchResult.isSuccess(), branchResult.getMessage());
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop still continues, so later channels run
                // with the thread marked as interrupted.
                Thread.currentThread().interrupt();
                logAndSendError(projectInfo, channel, userId, "Interrupted while holding a lock for branching a channel.", Action.addChannel.name());
            } catch (LockException | TimeoutException e) {
                logAndSendError(projectInfo, channel, userId, "Could not get a lock (in time) for the mount to branch.", Action.addChannel.name());
            }
        }
    }

    /**
     * Runs the branch and the result message in two separate impersonated sessions, so the stored
     * message does not depend on the branch session's save. It then posts an addChannel event
     * whether or not the branch succeeded.
     */
    private BranchResult branchChannel(final ProjectInfo projectInfo, final Channel channel, final String userId) {
        final Map<String, String> messageProperties = new HashMap<>();

        // performTransaction supplies the session and logs it out afterwards; branchOperation has
        // already saved or discarded its changes before it returns.
        final BranchResult branchResult = performTransaction(session -> branchOperation(projectInfo, channel, session));

        messageProperties.put("channelName", channel.getName());
        // The stage follows the branch result: onCompleted on success and onError otherwise. The
        // result's own text becomes the message body.
        final Message message = new Message()
                .setAction(Action.addChannel.name())
                .setMessageProperties(messageProperties)
                .setActionStage(branchResult.isSuccess() ? ActionStage.onCompleted : ActionStage.onError)
                .setCreatedBy(userId)
                .setSystemMessage(true)
                .setProjectId(projectInfo.getId())
                .setType(MessageType.PROJECT)
                .setName(projectInfo.getName())
                .setMessage(branchResult.getMessage());

        performTransaction(session -> sendMessageOperation(message, session));
        final WpmEvent wpmEvent = projectEventService.newInstance(projectInfo.getProject(), userId, Action.addChannel);
        projectEventService.post(wpmEvent, Instant.now());
        return branchResult;
    }

    @Override
    public void deleteChannel(final LockManager lockManager,
                                final ProjectInfo projectInfo,
                                final Channel channel,
                                final String userId) {

        final String lockKey = "branching." + channel.getMountId();
        try (final LockResource ignored = LockManagerUtils.waitForLock(lockManager, lockKey, TimeUnit.SECONDS.toMillis(1), 50)) {
            deleteLockedChannel(projectInfo, channel, userId);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the error.
            Thread.currentThread().interrupt();
            logAndSendError(projectInfo, channel, userId, "Interrupted while holding a lock deleting a branch of a channel.", ChannelAction.deleteChannel.name());
        } catch (LockException | TimeoutException e) {
            logAndSendError(projectInfo, channel, userId, "Could not get a lock for the mount to delete branch.", ChannelAction.deleteChannel.name());
        }
    }

    /**
     * Logs the text at info and stores it as an onError system message for the channel.
     */
    private void logAndSendError(final ProjectInfo projectInfo, final Channel channel, final String userId, final String msg, final String name) {
        log.info(msg);
        sendErrorMessage(projectInfo, channel, userId, msg, name);
    }

    /**
     * Removes the branch identified by host, mount and branch id. On success it saves and, for a
     * project currently IN_REVIEW, removes the channel from the review workflow under the
     * session's user id. On failure it discards pending changes, so nothing half-deleted stays in
     * the session.
     */
    private BranchResult deleteBranchOperation(final ProjectInfo projectInfo,
                                               final Channel channel,
                                               final Session session) {
        final BranchResult delete = projectChannelService.delete(channel.getHostname(), channel.getMountId(), channel.getBranchId(), session);

        final Project project = projectInfo.getProject();

        if (delete.isSuccess()) {
            // Save runs before the workflow removal, so the branch deletion is already persisted
            // if removeItem fails.
            save(session);

            // once deleting branch id has succeeded and project state is in review, also remove channel from the
            // remaining workflow
            if (ProjectState.IN_REVIEW.equals(project.getState())) {
                projectWorkflowService.removeItem(session.getUserID(), project, channel.getId());
            }
        } else {
            try {
                // A failed refresh is the only path here that throws; a failed delete itself is
                // reported through the returned result.
                session.refresh(false);
            } catch (RepositoryException e) {
                log.error("Repository exception while refreshing session.", e);
                throw new WpmWorkflowException(e);
            }
        }
        return delete;
    }

    /**
     * Called only from deleteChannel while the mount lock is held. The message is stored with
     * stage onCompleted whatever the result's success flag, and it carries the result's own text.
     * The deleteChannel event is given the channel id.
     */
    private void deleteLockedChannel(final ProjectInfo projectInfo, final Channel channel, final String userId) {
        final BranchResult branchResult = performTransaction(session -> deleteBranchOperation(projectInfo, channel, session));
        sendCompletedMessage(projectInfo, channel, userId, branchResult.getMessage(), ChannelAction.deleteChannel.name());
        final WpmEvent wpmEvent = projectEventService.newInstance(projectInfo.getProject(), userId, ChannelAction.deleteChannel).channelId(channel.getId());
        projectEventService.post(wpmEvent, Instant.now());
    }

    /**
     * Builds an onError system message naming the channel and stores it in its own impersonated
     * session. ImmutableMap.of rejects a null channel name with NullPointerException.
     */
    private void sendErrorMessage(final ProjectInfo projectInfo, final Channel channel, final String userId, final String msg, final String name) {
        final Message message = new Message().setAction(name)
                .setMessageProperties(ImmutableMap.of("channelName", channel.getName()))
                .setActionStage(ActionStage.onError)
                .setCreatedBy(userId)
                .setProjectId(projectInfo.getId())
                .setType(MessageType.PROJECT)
                .setName(projectInfo.getName())
                .setSystemMessage(true)
                .setMessage(msg);

        performTransaction(session -> sendMessageOperation(message, session));
    }

    /**
     * Identical to sendErrorMessage except that the stage is onCompleted.
     */
    private void sendCompletedMessage(final ProjectInfo projectInfo, final Channel channel, final String userId, final String msg, final String name) {
        final Message message = new Message().setAction(name)
                .setMessageProperties(ImmutableMap.of("channelName", channel.getName()))
                .setActionStage(ActionStage.onCompleted)
                .setCreatedBy(userId)
                .setProjectId(projectInfo.getId())
                .setType(MessageType.PROJECT)
                .setName(projectInfo.getName())
                .setSystemMessage(true)
                .setMessage(msg);

        performTransaction(session -> sendMessageOperation(message, session));
    }

    /**
     * Stores the message, copies the generated id back onto the same Message object and saves the
     * session. The returned message is the one passed in, now carrying its id.
     */
    private Message sendMessageOperation(Message message, Session session) {
        final String messageId = projectMessageService.addMessage(message, session);
        message.setId(messageId);
        save(session);
        log.debug("Added message {}", message);
        return message;
    }

    /**
     * Creates a branch of the mount on the given host, keyed by the project id. On success the
     * branch is saved; on failure pending changes are discarded. A failed refresh is the only case
     * that throws.
     */
    private BranchResult branchOperation(final ProjectInfo projectInfo, final Channel channel, final Session session) {
        final BranchResult branchResult = projectChannelService.branch(channel.getHostname(), channel.getMountId(), projectInfo.getId(), session);

        if (branchResult.isSuccess()) {
            save(session);
        } else {
            try {
                session.refresh(false);
            } catch (RepositoryException e) {
                log.error("Repository exception while refreshing session.", e);
                throw new WpmWorkflowException(e);
            }
        }

        return branchResult;
    }


    /**
     * Runs one operation in a fresh impersonated session and logs the session out afterwards. Only
     * WpmWorkflowException is intercepted: it is logged at error and rethrown wrapped in a new
     * WpmWorkflowException, while other runtime exceptions pass through unlogged. No commit or
     * rollback happens here, because each operation saves or refreshes the session itself.
     */
    private <R> R performTransaction(final Function<Session, R> operation) {
        final Session workflowSession = sessionSupplier.createImpersonatedSession();
        try {
            return operation.apply(workflowSession);
        } catch (WpmWorkflowException e) {
            log.error("Exception while performing operation.", e);
            throw new WpmWorkflowException(e);
        } finally {
            if (workflowSession != null) {
                workflowSession.logout();
            }
        }
    }

    @Override
    public Project getProject(final String projectId, final Locale locale) {
        final Project project = projectService.getProject(projectId)
                .orElseThrow(() -> new WpmWorkflowException(new WpmIllegalStateException(
                        String.format("Project with id %s does not exist", projectId), ErrorCode.PROJECT_NOT_FOUND)));
        return projectLocalizationService.localize(project, locale);
    }

    @Override
    public Project getMaster(final Locale locale) {
        // The master project comes from SystemProjects rather than the project service, and is
        // then localized like the others.
        return projectLocalizationService.localize(SystemProjects.getMaster(), locale);
    }

    @Override
    public Stream<Project> getProjects(final Locale locale) {
        // Localization is lazy: each project is localized only when the returned stream is
        // consumed.
        return projectService.getProjects().values().stream()
                .map(o -> projectLocalizationService.localize(o, locale));
    }

    @Override
    public Stream<Project> getAssociatedProjects(final String hostname, final Locale locale, final String mountId) {
        // Branch ids are collected eagerly, before the project stream is built.
        final List<String> branchIds = getBranchIds(hostname, mountId);
        return getProjects(locale).filter(project -> branchIds.contains(project.getId()) || SystemProjects.isMaster(project));
    }

    @Override
    public Actions getAuthorizedActions(final Session userSession) {
        return projectActionAuthorizer.getAuthorizedActions(userSession);
    }

    private List<String> getBranchIds(final String hostname, final String mountId) {
        // Channels without a branch id are skipped by short-circuit. Because the mount is tested
        // with mountId.equals, a null mountId throws NullPointerException as soon as a channel
        // with a branch id is tested.
        return projectChannelService.getLiveChannels(hostname)
                .filter(channel -> channel.getBranchId() != null && mountId.equals(channel.getMountId()))
                .map(Channel::getBranchId)
                .collect(Collectors.toList());
    }

    /**
     * Persists the session and only then calls invalidate on the project service, which must
     * implement Invalidatable or the cast throws ClassCastException. On a RepositoryException it
     * discards the pending changes of a live session, then throws WpmWorkflowException wrapping
     * the original error. If that discard itself fails, the wrapped cause is still the original
     * save error, and the refresh error is only logged.
     */
    private void save(final Session session) throws WpmWorkflowException {
        try {
            session.save();
            Invalidatable.class.cast(projectService).invalidate();
        } catch (RepositoryException e) {
            log.error("Repository exception while trying to persist changes.", e);
            try {
                if (session.isLive() && session.hasPendingChanges()) {
                    session.refresh(false);
                }
            } catch (RepositoryException e1) {
                log.error("Repository exception.", e1);
                throw new WpmWorkflowException(e);
            }
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * Applies the transition by name with the project's business key and external id, then posts
     * the event timestamped now. The event is posted only when the transition succeeds; a
     * LifeCycleException becomes WpmWorkflowException and no event is posted.
     */
    private void performTransition(final LifeCycleTransition transition, final Project project, final WpmEvent event) {
        try {
            projectLifeCycleService.transition(transition.transitionName(), project.getBusinessKey(), project.getExternalId());
            projectEventService.post(event, Instant.now());
        } catch (LifeCycleException e) {
            throw new WpmWorkflowException(e);
        }
    }

}
