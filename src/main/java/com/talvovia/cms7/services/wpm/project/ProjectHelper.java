/*
 * Declares the project operations other services call. These cover creating, saving, restarting
 * and deleting projects and channels, and looking projects up by id, by hostname or as the master.
 * They also cover reading the actions a session may take and starting reintegration, update and
 * channel branching, which return Futures for the caller to wait on.
 */
package com.talvovia.cms7.services.wpm.project;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.Actions;
import com.talvovia.cms7.services.wpm.project.model.MergeDTO;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ReintegrationResult;
import com.talvovia.cms7.services.wpm.project.model.UpdateResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.cms7.services.lock.LockManager;

public interface ProjectHelper {

    String create(Project project, String user, Session userSession);

    void saveProjectFields(Project project, String userId, Session userSession);

    void restart(Project project, String hostname);

    void delete(ProjectInfo projectInfo, String user);

    void deleteChannel(LockManager lockManager, ProjectInfo projectInfo, Channel channel, String userId);

    /**
     * Returns a Stream, which is single-use, so a caller that needs two passes over the projects
     * must collect them first.
     */
    Stream<Project> getAssociatedProjects(String hostname, Locale locale, String displayName);

    /**
     * Retrieve the project with the given id.
     *
     * @param projectId the id of the project
     * @param locale
     * @throws WpmWorkflowException when the project workflow is in illegal state
     * @return a project POJO
     */
    Project getProject(String projectId, Locale locale) throws WpmWorkflowException;

    Project getMaster(Locale locale);

    Stream<Project> getProjects(Locale locale);

    /**
     * ProjectInfoServiceImpl calls this once per request and shares the result across every
     * project's action flags.
     */
    Actions getAuthorizedActions(Session session);

    Future<ReintegrationResult> startReintegration(MergeDTO mergeDTO);

    Future<UpdateResult> startUpdate(MergeDTO mergeDTO);

    Future<Void> startBranchChannels(LockManager lockManager, ProjectInfo projectInfo,
                                                   List<Channel> channels, String hostname);

    /**
     * This mapper is passed into each ProjectInfo that ProjectInfoServiceImpl builds.
     */
    ObjectMapper getObjectMapper();

    void startRunning(final Project project, final String user, final Session userSession);

    void stopRunning(final Project project, final String user, final Session userSession);
}
