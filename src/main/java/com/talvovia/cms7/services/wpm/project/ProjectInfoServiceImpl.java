/*
 * Builds ProjectInfo views by joining several sources per request. These are workflow states
 * fetched in one call by external id, channels grouped by branch id, documents grouped by project
 * id, the authorized actions of the user's session, and historic schedules per project. The
 * single-project and all-project variants resolve their projects through ProjectHelper and then
 * delegate to the list variant, which does the joining. The lookups are built eagerly, but each
 * ProjectInfo is assembled lazily as the returned stream is consumed, so the sessions must still
 * be open when the caller reads it.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectItemInfo;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowState;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;

public class ProjectInfoServiceImpl implements ProjectInfoService {

    /**
     * All five collaborators are set by setter injection and used on every call to the list
     * variant.
     */
    private WpmProjectWorkflowService wpmProjectWorkflowService;
    private ChannelInfoService channelInfoService;
    private ProjectDocumentService projectDocumentService;
    private ProjectScheduleService projectScheduleService;
    private ProjectHelper projectHelper;

    public void setWpmProjectWorkflowService(final WpmProjectWorkflowService wpmProjectWorkflowService) {
        this.wpmProjectWorkflowService = wpmProjectWorkflowService;
    }

    public void setChannelInfoService(final ChannelInfoService channelInfoService) {
        this.channelInfoService = channelInfoService;
    }

    public void setProjectDocumentService(final ProjectDocumentService projectDocumentService) {
        this.projectDocumentService = projectDocumentService;
    }

    public void setProjectScheduleService(final ProjectScheduleService projectScheduleService) {
        this.projectScheduleService = projectScheduleService;
    }

    public void setProjectHelper(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    @Override
    public ProjectInfo getProjectInfo(final String projectId,
                                      final String hostname,
                                      final Locale locale,
                                      final Session userSession,
                                      final Session systemSession) {
        final List<Project> projects = Collections.singletonList(projectHelper.getProject(projectId, locale));
        // A one-element project list yields that project's info, which findAny picks; the
        // exception covers an empty stream.
        return getProjectInfos(projects, hostname, locale, userSession, systemSession)
                          .findAny()
                          .orElseThrow(() -> new WpmWorkflowException("Failed to get project info for project with " +
                                                                      "id " + projectId));
    }

    @Override
    public Stream<ProjectInfo> getProjectInfos(final String hostname,
                                               final Locale locale,
                                               final Session userSession,
                                               final Session systemSession) {
        // Collected into a list because the list variant streams it more than once and also hands
        // it to the document service.
        final List<Project> projects = projectHelper.getProjects(locale).collect(Collectors.toList());
        return getProjectInfos(projects, hostname, locale, userSession, systemSession);
    }

    @Override
    public Stream<ProjectInfo> getProjectInfos(final List<Project> projects,
                                               final String hostname,
                                               final Locale locale,
                                               final Session userSession,
                                               final Session systemSession) {
        // Only non-null external ids are sent, and the set drops duplicates, so all states come
        // back from a single service call.
        final Set<String> externalIds = projects.stream()
                                                .filter(p -> p.getExternalId() != null)
                                                .map(Project::getExternalId)
                                                .collect(Collectors.toSet());

        // first retrieve per project the WPM workflow state
        final Map<String, WpmProjectWorkflowState> stateByExternalId =
                wpmProjectWorkflowService.getStates(userSession.getUserID(), externalIds);

        // retrieve channels by branchId so that we can easily retrieve the channels for a projectInfo
        final Map<String, List<ChannelInfo>> channelsByBranchId =
                channelInfoService.getChannelInfos(hostname, systemSession)
                                  .collect(Collectors.groupingBy(ChannelInfo::getBranchId));

        // retrieve documents by branchId so that we can easily retrieve the updates for a projectInfo
        final Map<String, List<DocumentItemInfo>> documentsByBranchId =
                projectDocumentService.getDocuments(projects, systemSession, userSession, locale)
                                      .collect(Collectors.groupingBy(ProjectItemInfo::getProjectId));


        // Authorized actions are read once per call, and the same setter is applied to every
        // project.
        final ActionFlagsSetter actionFlagsSetter =
                new ActionFlagsSetter(projectHelper.getAuthorizedActions(userSession), userSession);

        // collect all the data together with the just retrieved WpmProjectWorkflowState
        return projects.stream().map(
                project -> {
                    // Runs for each project only when the caller consumes the stream, using the
                    // lookup maps built above.
                    final ProjectInfo projectInfo = new ProjectInfo(project, projectHelper.getObjectMapper());
                    projectInfo.setUserId(userSession.getUserID());
                    final String projectId = project.getId();
                    // Historic schedules are fetched separately for each project, one service call
                    // per project.
                    projectInfo.setHistoricSchedules(projectScheduleService.getHistoricSchedules(project, userSession));

                    // Null when the workflow service returned no state for this external id. In
                    // that case required approvals, per-item approvals and the requester stay
                    // unset, and the flag setter receives false.
                    final WpmProjectWorkflowState projectWorkflowState = stateByExternalId.get(project.getExternalId());
                    if (projectInfo.getState() == ProjectState.MERGED) {
                        // a merged project shows no channels and no documents
                        projectInfo.setChannels(Collections.emptyList());
                        projectInfo.setDocuments(Collections.emptyList());
                    } else {
                        // Channels are hidden while UPDATING or MERGING, but documents only while
                        // MERGING, so an UPDATING project lists its documents but no channels.
                        final EnumSet<ProjectState> intermediateStates =
                                EnumSet.of(ProjectState.UPDATING, ProjectState.MERGING);

                        // A project absent from the grouped map has no channels and gets an empty
                        // list instead of null.
                        final List<ChannelInfo> channels = Optional.ofNullable(channelsByBranchId.get(projectId))
                                .filter(c -> !intermediateStates.contains(projectInfo.getState()))
                                .orElse(Collections.emptyList());
                        projectInfo.setChannels(channels);

                        // Documents are grouped by getProjectId and channels by branch id, and
                        // both are looked up with the project id, so a channel is found only when
                        // its branch id equals the project id.
                        final List<DocumentItemInfo> documents = Optional.ofNullable(documentsByBranchId.get(projectId))
                                .filter(d -> !EnumSet.of(ProjectState.MERGING).contains(projectInfo.getState()))
                                .orElse(Collections.emptyList());
                        projectInfo.setDocuments(documents);

                        if (projectWorkflowState != null) {
                            projectInfo.setRequiredApprovals(projectWorkflowState.getRequiredAccepts());

                            // here we filter for all ProjectWorkflow state the channel id, approve user and rejection user
                            final Map<String, Collection<String>> itemApprovalMap = projectWorkflowState
                                                                                            .getItemApprovalMap();
                            final Map<String, Collection<String>> itemRejectionMap = projectWorkflowState
                                                                                             .getItemRejectionMap();
                            // The approval and rejection maps are keyed by item id, and a channel
                            // or document with no entry gets an empty list. These setters change
                            // the ChannelInfo and DocumentItemInfo objects in place.
                            channels.forEach(channelInfo -> {
                                channelInfo.setApproveUserIds(itemApprovalMap.getOrDefault(channelInfo.getId(),
                                        Collections.emptyList()));
                                channelInfo.setRejectUserIds(itemRejectionMap.getOrDefault(channelInfo.getId(),
                                        Collections.emptyList()));
                            });

                            // here we filter for all project workflow state the document update id, approve user and rejection user
                            documents.forEach(document -> {
                                document.setApproveUserIds(itemApprovalMap.getOrDefault(document.getId(),
                                        Collections.emptyList()));
                                document.setRejectUserIds(itemRejectionMap.getOrDefault(document.getId(),
                                        Collections.emptyList()));
                            });
                            // Set only when a workflow state exists.
                            projectInfo.setRequesterUserId(projectWorkflowState.getRequesterUserId());

                        }
                    }
                    // Runs for merged projects too; the boolean tells the setter whether a
                    // workflow state was found.
                    actionFlagsSetter.setActionFlags(projectInfo, projectWorkflowState != null);
                    return projectInfo;
                });

    }
}
