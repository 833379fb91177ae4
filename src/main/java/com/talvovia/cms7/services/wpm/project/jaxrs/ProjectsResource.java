/*
 * Serves the project-management REST API as JSON: it lists projects, creates, reads, updates and
 * deletes them, stores messages, drives the review workflow for a project's channels and
 * documents, creates and removes channel branches, starts merges, and starts or stops campaigns.
 * Every endpoint that changes repository data runs its work as a supplier inside tryExecuteAction,
 * which may take a per-project lock and turns any failure into a Response through the exception
 * handler. Inside the supplier the usual order is: refresh the user's JCR session, load the
 * ProjectInfo and validate the action, call a service, post a WPM event, then return a freshly
 * read ProjectInfo. Messages and rejections are written through the system session, while most
 * other changes use the user's session. HEAD endpoints return polling counters in response
 * headers, and the active project id is kept in the CMS session context rather than in the
 * repository.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.WpmConstants;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectChannelService;
import com.talvovia.cms7.services.wpm.project.ProjectDocumentService;
import com.talvovia.cms7.services.wpm.project.ProjectHelper;
import com.talvovia.cms7.services.wpm.project.ProjectInfoService;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageService;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.cms7.services.wpm.project.model.ChannelMergeRequest;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.MergeDTO;
import com.talvovia.cms7.services.wpm.project.model.Precondition;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;
import com.talvovia.cms7.services.wpm.project.observation.CmsContentEditorNotifier;
import com.talvovia.cms7.services.wpm.project.observation.EventsCounterService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.ChannelJcrUtils;
import com.talvovia.repository.wpm.project.message.MessageFilter;

import java.io.Serializable;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talvovia.cms7.services.cmscontext.CmsSessionContext;
import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockManagerUtils;
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.jaxrs.api.SessionRequestContextProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level JSON default is overridden only by the three active-project endpoints, which
 * return plain text.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path("/")
public class ProjectsResource {

    /**
     * Passed to LockManagerUtils.waitForLock in tryExecuteAction as the maximum wait and the retry
     * interval. A request that cannot obtain the project lock ends in a TimeoutException or
     * LockException, which becomes an error response instead of running the action.
     */
    private static final int MAX_WAIT_MILLIS = 10_000;
    private static final int WAIT_INTERVAL = 50;

    private static final Logger log = LoggerFactory.getLogger(ProjectsResource.class);
    /**
     * These header names appear twice in each poll response: once as the header itself and once in
     * the Access-Control-Expose-Headers list. A cross-origin browser client can read the header
     * only if both spellings match.
     */
    private static final String WPM_PROJECT_EVENTS_COUNTER = "wpmProjectEventsCounter";
    private static final String WPM_MESSAGE_ADDED_EVENTS_COUNTER = "wpmMessageAddedEventsCounter";
    private static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";

    /**
     * Each collaborator below is assigned only through its setter, so it stays null until the
     * container or caller sets it, and any endpoint that uses an unset one fails with a
     * NullPointerException.
     */
    private ProjectWorkflowService projectWorkflowService;
    private ProjectHelper projectHelper;
    private ProjectInfoService projectInfoService;
    private ProjectChannelService projectChannelService;
    private ProjectDocumentService projectDocumentService;
    private ProjectMessageService projectMessageService;
    private SessionRequestContextProvider sessionRequestContextProvider;
    private EventsCounterService eventsCounterService;
    private CmsContentEditorNotifier cmsContentEditorNotifier;
    /**
     * Used by the getProjectInfoIf… helpers, so each endpoint's authorization check runs before
     * that endpoint calls any service that writes.
     */
    private ProjectActionValidator projectActionValidator;
    /**
     * Receives the action enum (null for read) and the exception from tryExecuteAction, and builds
     * the error Response returned to the client.
     */
    private WpmExceptionHandler exceptionHandler;
    /**
     * Guards whole projects in tryExecuteAction, and is also handed to projectHelper when branch
     * channels are started or deleted.
     */
    private LockManager lockManager;
    private ProjectEventService projectEventService;

    public void setProjectWorkflowService(ProjectWorkflowService projectWorkflowService) {
        this.projectWorkflowService = projectWorkflowService;
    }

    public void setProjectHelper(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    public void setProjectInfoService(ProjectInfoService projectInfoService) {
        this.projectInfoService = projectInfoService;
    }

    public void setProjectChannelService(ProjectChannelService projectChannelService) {
        this.projectChannelService = projectChannelService;
    }

    public void setProjectDocumentService(ProjectDocumentService projectDocumentService) {
        this.projectDocumentService = projectDocumentService;
    }

    public void setProjectMessageService(ProjectMessageService projectMessageService) {
        this.projectMessageService = projectMessageService;
    }

    public void setSessionRequestContextProvider(SessionRequestContextProvider sessionRequestContextProvider) {
        this.sessionRequestContextProvider = sessionRequestContextProvider;
    }

    public void setExceptionHandler(final WpmExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setProjectActionValidator(ProjectActionValidator projectActionValidator) {
        this.projectActionValidator = projectActionValidator;
    }

    public void setEventsCounterService(EventsCounterService eventsCounterService) {
        this.eventsCounterService = eventsCounterService;
    }

    public void setCmsContentEditorNotifier(CmsContentEditorNotifier cmsContentEditorNotifier) {
        this.cmsContentEditorNotifier = cmsContentEditorNotifier;
    }

    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    public void setProjectEventService(ProjectEventService projectEventService) {
        this.projectEventService = projectEventService;
    }

    @HEAD
    @Path("/")
    public Response getAuthorizedFor(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse) {
        // The body is empty because this is a HEAD request. The result comes back in an
        // "authorizedFor" header that lists the project actions this session's user may perform,
        // and the header is exposed so a cross-origin client can read it.
        Session userSession = getUserSession(servletRequest);
        return Response.ok()
                .header(ACCESS_CONTROL_EXPOSE_HEADERS, "authorizedFor")
                .header("authorizedFor", getAuthorizedFor(userSession))
                .build();
    }

    /**
     * Gets the poll counter for WPM Item events.
     * Use this only for project dashboard, not for project
     * details.
     *
     * @return ok response with an access control header and below header values for counters:
     *          - wpmProjectEventsCounter
     */
    @HEAD
    @Path("/poll")
    public Response getWpmItemEventsCounter() {
        // This counter comes from eventsCounterService.get() and takes no project id, so it is the
        // same for every project. The per-project poll below adds the message count on top of it.
        return Response.ok()
                .header(ACCESS_CONTROL_EXPOSE_HEADERS, WPM_PROJECT_EVENTS_COUNTER)
                .header(WPM_PROJECT_EVENTS_COUNTER, eventsCounterService.get())
                .build();
    }

    /**
     * Gets the poll counters for both WPM Item events and WPM Message events.
     * Use this only for project details, not for project dashboard.
     *
     * @return ok response with an access control header and below header values for counters:
     *          - wpmProjectEventsCounter
     *          - wpmMessageAddedEventsCounter
     */
    @HEAD
    @Path("/{projectId}/poll")
    public Response getWpmItemAndMessagesEventsCounters(@PathParam("projectId") final String projectId) {
        // Exposes both counter headers in a single comma-separated Access-Control-Expose-Headers
        // value. The message count is looked up for the path's project id, and that id is not
        // checked for existence here.
        return Response.ok()
                .header(ACCESS_CONTROL_EXPOSE_HEADERS, WPM_PROJECT_EVENTS_COUNTER + ", " + WPM_MESSAGE_ADDED_EVENTS_COUNTER)
                .header(WPM_PROJECT_EVENTS_COUNTER, eventsCounterService.get())
                .header(WPM_MESSAGE_ADDED_EVENTS_COUNTER, projectMessageService.getMessageAddedCount(projectId))
                .build();
    }

    @GET
    @Path("/")
    public List<ProjectInfo> getProjects(@Context HttpServletRequest servletRequest,
                                         @Context HttpServletResponse servletResponse) {
        Session userSession = getUserSession(servletRequest);
        // The host and the locale from the request provider shape each ProjectInfo, and the helper
        // receives both the user's session and the system session.
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        final Locale locale = getLocale(servletRequest);
        // The service returns a stream, which is collected so that JAX-RS can serialise a List.
        return projectInfoService.getProjectInfos(hostname, locale, userSession, getSystemSession(servletRequest))
                .collect(Collectors.toList());
    }

    @GET
    @Path("/{mountId}/associated-with-channel")
    public List<ProjectInfo> getAssociatedProjects(@Context HttpServletRequest servletRequest,
                                                   @Context HttpServletResponse servletResponse,
                                                   @PathParam("mountId") String mountId) {
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        final Locale locale = getLocale(servletRequest);
        // Collects the matching projects into a list first, because this overload of
        // getProjectInfos takes a List instead of searching by itself.
        final List<Project> projects = projectHelper.getAssociatedProjects(hostname, locale, mountId)
                .collect(Collectors.toList());
        return projectInfoService
                .getProjectInfos(projects, hostname, locale, getUserSession(servletRequest), getSystemSession(servletRequest))
                .collect(Collectors.toList());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response create(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, ProjectInfo project) {
        Action action = Action.createProject;
        // Passes a null project key, so no lock is taken while the project is created. Only a
        // project that already has an id can be locked.
        return tryExecuteAction(action, null, () -> {
            final Session userSession = getUserSession(servletRequest);
            // Refreshes the session first so that the project is created against the latest
            // repository state, including changes from other cluster nodes.
            jcrClusterSync(userSession);
            String projectId = projectHelper.create(project.getProject(), userSession.getUserID(), userSession);
            // Reads the new project back by the id that create returned, so the response carries
            // everything the server filled in.
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @GET
    @Path("/{projectId}")
    public Response read(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId) {
        // With both action and key null, tryExecuteAction takes no lock. Failures still go through
        // the exception handler, with a null action.
        return tryExecuteAction(null, null, () -> {
            final Session userSession = getUserSession(servletRequest);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @GET
    @Path("/{projectId}/messages")
    public List<Message> getMessages(@Context HttpServletRequest servletRequest, @PathParam("projectId") String projectId) {
        // The filter selects only this project's messages; the user's session and the request
        // locale are passed with it.
        MessageFilter messageFilter = new MessageFilter(projectId);
        Session userSession = getUserSession(servletRequest);
        return projectMessageService.filter(messageFilter, userSession, getLocale(servletRequest));
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/messages")
    public Response addProjectMessage(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
                                      @PathParam("projectId") String projectId, String comment) {
        Action action = Action.addMessage;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            // Validates the addMessage action for the project before building the message, so an
            // unauthorised user stores nothing.
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            final Message message = projectInfo.createMessage(userSession.getUserID(), action, comment);
            // The message is written through the system session, not the user's. The returned
            // Message carries the id that the message service assigned.
            return addMessageAndSaveSession(message, getSystemSession(servletRequest));
        });
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/channels/messages/{channelId}")
    public Response addChannelMessage(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
                                      @PathParam("projectId") String projectId,
                                      @PathParam("channelId") String channelId, String comment) {
        ChannelAction action = ChannelAction.addMessage;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedChannelAction(servletRequest, projectId, channelId, action);
            // If the validated project has no channel with this id, the thrown
            // WpmWorkflowException is a RuntimeException, so tryExecuteAction turns it into an
            // error response.
            final Message message = projectInfo.getChannel(channelId)
                    .map(channelInfo -> channelInfo.createMessage(userSession.getUserID(), action, comment))
                    .orElseThrow(() -> new WpmWorkflowException("Could not find channel with id " + channelId + " for project " + projectId));
            return addMessageAndSaveSession(message, getSystemSession(servletRequest));
        });
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/documents/messages/{documentId}")
    public Response addDocumentMessage(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
                                        @PathParam("projectId") String projectId,
                                        @PathParam("documentId") String documentId, String comment) {
        DocumentAction action = DocumentAction.addMessage;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedDocumentAction(servletRequest, projectId, documentId, action);
            // Same lookup as for channels, but among the project's documents; an unknown document
            // id becomes a WpmWorkflowException.
            final Message message = projectInfo.getDocument(documentId)
                    .map(documentItemInfo -> documentItemInfo.createMessage(userSession.getUserID(), action, comment))
                    .orElseThrow(() -> new WpmWorkflowException("Could not find document with id " + documentId + " for project " + projectId));
            return addMessageAndSaveSession(message, getSystemSession(servletRequest));
        });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}")
    public Response update(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, ProjectInfo project) {
        Action action = Action.saveProjectFields;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            // Authorization depends on what changed: editing the start or stop time also needs the
            // matching schedule action, besides saveProjectFields.
            final ProjectInfo projectInfo = getProjectInfoIfSaveProjectFieldsAuthorized(
                    servletRequest, projectId, project.getStartRunningAt(), project.getStopRunningAt());
            // The id is taken from the path and the state from the stored project, so any id or
            // state sent in the request body is overwritten and cannot change either one.
            project.setId(projectId);
            project.setState(projectInfo.getState());
            projectHelper.saveProjectFields(project.getProject(), userSession.getUserID(), userSession);
            // Dispatches editor events for the documents that belonged to the project before the
            // save.
            cmsContentEditorNotifier.dispatchEvents(projectInfo.getDocumentIds());
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}")
    public Response delete(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId) {
        Action action = Action.deleteProject;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            // Loads and validates the project; there is no session refresh before the delete.
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            projectHelper.delete(projectInfo, userSession.getUserID());
            // Returns the loaded info edited in memory rather than reading it back: its state
            // becomes DELETED and its channel and document lists are emptied.
            projectInfo.setState(ProjectState.DELETED);
            projectInfo.setChannels(Collections.emptyList());
            projectInfo.setDocuments(Collections.emptyList());
            return projectInfo;
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/request-review")
    public Response requestReview(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, String reason) {
        Action action = Action.requestReview;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            // Reuses the ProjectInfo validated just above. The event below is posted with null
            // document and channel ids because the action concerns the whole project.
            projectWorkflowService.requestReview(userSession.getUserID(), projectInfo);
            logWpmEvent(userSession, projectInfo, null, null, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/channel/approve/{channelId}")
    public Response approveChannelItems(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("channelId") String channelId) {
        ChannelAction action = ChannelAction.approveChannel;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedChannelAction(servletRequest, projectId, channelId, action);
            // Approves the channel on the project's workflow. The same channel id is then passed
            // to logWpmEvent as its branchId argument, which becomes the event's channelId.
            projectWorkflowService.approveItem(userSession.getUserID(), projectInfo.getProject(), channelId);
            logWpmEvent(userSession, projectInfo, null, channelId, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/document/approve/{documentId}")
    public Response approveDocumentItems(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("documentId") String documentId) {
        DocumentAction action = DocumentAction.approveDocument;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedDocumentAction(servletRequest, projectId, documentId, action);
            // Document approval goes through the document service with the user's session. The
            // document id is recorded on the posted event.
            projectDocumentService.approveDocument(documentId, projectId, userSession);
            logWpmEvent(userSession, projectInfo, documentId, null, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Path("/{projectId}/channel/reject/{channelId}")
    public Response rejectChannel(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
                                         @PathParam("projectId") String projectId,
                                         @PathParam("channelId") String channelId, String rejectReason) {
        ChannelAction action = ChannelAction.rejectChannel;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedChannelAction(servletRequest, projectId, channelId, action);
            // Builds the rejection message from the channel and tags it MessageType.CHANNEL before
            // it is handed to the workflow. An unknown channel id aborts the request before
            // anything is written.
            final Message message = projectInfo.getChannel(channelId)
                    .map(channelInfo -> channelInfo.createMessage(userSession.getUserID(), action, rejectReason))
                    .map(msg -> msg.setType(MessageType.CHANNEL))
                    .orElseThrow(() -> new WpmWorkflowException("Could not find channel with id " + channelId + " for project " + projectId));
            final Session systemSession = getSystemSession(servletRequest);
            // The rejection is recorded through the system session, and that session is saved
            // below.
            projectWorkflowService.rejectItem(projectInfo.getProject(), message, systemSession);
            // Unlocks both the live branch channel and its "-preview" counterpart, using the
            // user's session.
            final Set<Channel> channels = getLiveAndPreviewChannels(servletRequest, channelId);
            projectChannelService.unlockChannels(channels, userSession);
            // The system session is saved first. If that save throws, the user session's unlock
            // changes are never saved, and the event is not posted.
            save(systemSession);
            save(userSession);
            logWpmEvent(userSession, projectInfo, null, channelId, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Path("/{projectId}/document/reject/{documentId}")
    public Response rejectDocument(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
                                         @PathParam("projectId") String projectId,
                                         @PathParam("documentId") String documentId, String rejectReason) {
        DocumentAction action = DocumentAction.rejectDocument;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedDocumentAction(servletRequest, projectId, documentId, action);

            // Same as the channel rejection, but the message is tagged DOCUMENT; no channels are
            // unlocked for a document.
            final Message message = projectInfo.getDocument(documentId)
                    .map(documentItemInfo -> documentItemInfo.createMessage(userSession.getUserID(), action, rejectReason))
                    .map(msg -> msg.setType(MessageType.DOCUMENT))
                    .orElseThrow(() -> new WpmWorkflowException("Could not find document with id " + documentId + " for project " + projectId));
            final Session systemSession = getSystemSession(servletRequest);
            // Records the rejection through the system session, then saves the system session
            // followed by the user's.
            projectWorkflowService.rejectItem(projectInfo.getProject(), message, systemSession);
            save(systemSession);
            save(userSession);
            logWpmEvent(userSession, projectInfo, documentId, null, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    /**
     * Returns the branch channels whose id is the given channel id or that id plus "-preview";
     * channels without a branch id never match. For example, channel "shop" selects branch
     * channels with id "shop" and "shop-preview".
     */
    private Set<Channel> getLiveAndPreviewChannels(HttpServletRequest servletRequest, String channelId) {
        // Collects the branch channels whose id is the live or the preview id of the given channel
        final String withPreview = channelId + "-preview";
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        // channelId is dereferenced inside the predicate, so a non-null id is required. Channels
        // with no branch id are filtered out before their ids are compared.
        return projectChannelService.getChannels(hostname,
                                                 channel -> channel.getBranchId() != null && (channelId.equals(channel.getId()) || withPreview.equals(channel.getId())))
                .collect(Collectors.toSet());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/channel/reset/{channelId}")
    public Response resetChannelItems(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("channelId") String channelId) {
        ChannelAction action = ChannelAction.resetChannel;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedChannelAction(servletRequest, projectId, channelId, action);
            // Resets the channel item first, then locks its live and preview branch channels. This
            // is the opposite of a rejection, which unlocks them.
            projectWorkflowService.resetItem(userSession.getUserID(), projectInfo.getProject(), channelId);
            final Set<Channel> channels = getLiveAndPreviewChannels(servletRequest, channelId);
            projectChannelService.lockChannels(channels, userSession);
            // Only the user session is saved here, because both the reset call and the lock
            // changes used that session.
            save(userSession);
            logWpmEvent(userSession, projectInfo,null, channelId, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/document/reset/{documentId}")
    public Response resetDocumentItems(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("documentId") String documentId) {
        DocumentAction action = DocumentAction.resetDocument;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedDocumentAction(servletRequest, projectId, documentId, action);
            // Delegates the document reset to the document service with the user's session; no
            // explicit save is done in this method.
            projectDocumentService.resetItem(documentId, projectId, userSession);
            logWpmEvent(userSession, projectInfo, documentId, null, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/cancel")
    public Response cancel(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, String reason) {
        Action action = Action.cancelReview;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            // Cancels the review using the ProjectInfo that was validated above, then posts a
            // project-level event.
            projectWorkflowService.cancelReview(userSession.getUserID(), projectInfo);
            logWpmEvent(userSession, projectInfo, null, null, action);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/restart")
    public Response restart(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, String reason) {
        Action action = Action.restartProject;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            // Delegates the restart with the project and user id. The returned info is read again
            // after the restart.
            projectHelper.restart(projectInfo.getProject(), userSession.getUserID());
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/branch")
    public Response branch(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, List<String> mountIds) {
        log.debug("Receive request to create branches for project '{}' and mountIds '{}'", projectId, mountIds);
        // The host is resolved before the lock is taken, and its value is captured by the supplier
        // below.
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        Action action = Action.addChannel;
        return tryExecuteAction(action, projectId, () -> {
            // The addChannel check runs on the project before any channel lookup, so an
            // unauthorised user cannot trigger branch creation.
            ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            Session userSession = getUserSession(servletRequest);
            String userId = userSession.getUserID();
            // Wrapping the list in a HashSet removes duplicate mount ids. The project id is passed
            // as the branch id, so mounts that already have a branch for this project are skipped.
            final List<Channel> channels = getValidChannels(new HashSet<>(mountIds), projectId, hostname);
            // If no mount qualifies, nothing is started. The request still succeeds and returns
            // the current project info.
            if (!channels.isEmpty()) {
                projectHelper.startBranchChannels(lockManager, projectInfo, channels, userId);
            } else {
                log.debug("No valid channels found for mountIds '{}'", mountIds);
            }
            log.debug("Respond to request to create branches for project '{}' and mountIds '{}'", projectId, mountIds);
            return getProjectInfo(servletRequest, projectId, userSession);
        });
    }

    /**
     * For example, with mountIds {m1, m2} and live channels m1-blueprint (branchOf null),
     * m1-branch (branchId P, branchOf set) and m2-blueprint: a call with branchId P groups them as
     * m1 and m2. Group m1 is dropped because it already has a channel for P, and group m2 keeps
     * only its blueprint, so the result is [m2-blueprint]. An empty mountIds set gives an empty
     * list.
     */
    private List<Channel> getValidChannels(final Set<String> mountIds, final String branchId, final String hostname) {
        return projectChannelService.getLiveChannels(hostname)
                .filter(channel -> mountIds.contains(channel.getMountId())) // Find the new branches which have been added
                .collect(Collectors.groupingBy(Channel::getMountId)) // Group the new branches by their mount id
                .values().stream() // Loop over the grouped branches
                .filter(channels -> channels.stream()
                        .map(Channel::getBranchId)
                        .noneMatch(Predicate.isEqual(branchId))) // Make sure none of the branches found is for this same project
                .flatMap(channels -> channels.stream()
                        .filter(c -> c.getBranchOf() == null)) // Make sure we only get the blueprint channels
                .collect(Collectors.toList());
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/delete/{mountId}")
    public Response deleteBranch(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("mountId") String mountId) {
        log.debug("Receive request to delete branch for project '{}' and mountIds '{}'", projectId, mountId);
        ChannelAction action = ChannelAction.deleteChannel;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
            // Finds the non-preview channel that is both on this mount and branched for this
            // project. If none exists, the request fails before the authorization check or any
            // write.
            final Channel channel = projectChannelService.getChannels(hostname, c -> mountId.equals(c.getMountId()) && projectId.equals(c.getBranchId()))
                    .filter(c -> !c.isPreview())
                    .findFirst()
                    .orElseThrow(() -> new WpmWorkflowException(new WpmIllegalStateException("Branch with mountId '" + mountId + "' not found for project with projectId '" + projectId + "'")));
            // Validates the delete against the id of the channel that was found, not against the
            // mount id from the path.
            ProjectInfo projectInfo = getProjectInfoIfAuthorizedChannelAction(servletRequest, projectId, channel.getId(), action);
            // Marks the channel as pending deletion and saves the user session before the deletion
            // starts, so the response already reflects the pending state.
            ChannelJcrUtils.markAsPendingDeletion(channel, userSession);
            save(userSession);
            logWpmEvent(userSession, projectInfo,null, null, action);
            // The deletion runs asynchronously on CompletableFuture's default executor, and the
            // response does not wait for it. Any exception it throws is only logged, so the client
            // still gets a success response.
            CompletableFuture.runAsync(() -> projectHelper.deleteChannel(lockManager, projectInfo, channel, userSession.getUserID())).exceptionally(e -> {
                log.warn("Exception during deleting of channel", e);
                return null;
            });
            log.debug("Respond to request to delete branch for project '{}' and mountIds '{}'", projectId, channel.getMountId());
            // Reads the project back with the overload that fetches the user session from the
            // request.
            return getProjectInfo(servletRequest, projectId);
        });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/reintegrateProject")
    public Response reintegrateProject(@Context HttpServletRequest servletRequest,
                                    @Context HttpServletResponse servletResponse,
                                    @PathParam("projectId") String projectId,
                                    List<ChannelMergeRequest> channelMergeRequests) {
        Action action = Action.reintegrateProject;
        return tryExecuteAction(action, projectId, () -> {
            // Validates reintegrateProject. Unlike most writes there is no session refresh before
            // the DTO is built.
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            final MergeDTO mergeDTO = createMergeDTO(servletRequest, projectInfo, channelMergeRequests);
            projectHelper.startReintegration(mergeDTO);
            // Reads the project again by the validated info's id, which returns the state after
            // reintegration has been started.
            return getProjectInfo(servletRequest, projectInfo.getId());
        });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/updateProject")
    public Response updateProject(@Context HttpServletRequest servletRequest,
                                 @Context HttpServletResponse servletResponse,
                                 @PathParam("projectId") String projectId,
                                 List<ChannelMergeRequest> channelMergeRequests) {
        Action action = Action.updateProject;
        return tryExecuteAction(action, projectId, () -> {
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            final MergeDTO mergeDTO = createMergeDTO(servletRequest, projectInfo, channelMergeRequests);
            // Starts the update from the same kind of DTO as reintegration, then posts a
            // project-level event with the user's session.
            projectHelper.startUpdate(mergeDTO);
            logWpmEvent(getUserSession(servletRequest), projectInfo, null, null, action);
            return getProjectInfo(servletRequest, projectInfo.getId());
        });
    }

    private MergeDTO createMergeDTO(HttpServletRequest servletRequest, ProjectInfo projectInfo,
                                    List<ChannelMergeRequest> channelMergeRequests) {
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        final MergeDTO mergeDTO = new MergeDTO();
        // The merge requests are keyed by mount id. Two requests with the same mount id make
        // Collectors.toMap throw IllegalStateException, and a null list throws
        // NullPointerException; the caller's tryExecuteAction catches either and returns an error
        // response.
        final Map<String, ChannelMergeRequest> channelMergeRequestsMap = channelMergeRequests.stream().collect(Collectors.toMap(ChannelMergeRequest::getMountId, c -> c));
        mergeDTO.setChannelMergeRequests(channelMergeRequestsMap);
        mergeDTO.setHostname(hostname);
        mergeDTO.setProjectInfo(projectInfo);
        // The DTO bundles everything the merge needs: the requests by mount, the host, the
        // validated ProjectInfo and the acting user's id.
        mergeDTO.setUserId(getUserSession(servletRequest).getUserID());
        return mergeDTO;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{projectId}/dissociate/{documentId}")
    public Response dissociateFromProject(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId, @PathParam("documentId") String handleId) {
        DocumentAction action = DocumentAction.dissociateDocument;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            final ProjectInfo projectInfo = getProjectInfoIfAuthorizedDocumentAction(servletRequest, projectId, handleId, action);
            projectDocumentService.dissociateFromProject(handleId, projectId, userSession);
            logWpmEvent(getUserSession(servletRequest), projectInfo, handleId, null, action);
            // Returns the Boolean true, so a successful call has the JSON body true instead of a
            // ProjectInfo.
            return true;
        });
    }

    @GET
    @Path("/activeProject")
    @Produces(MediaType.TEXT_PLAIN)
    public Serializable getActiveProject(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse) {
        // Returns the id stored in the CMS session context, or null when none is set. JAX-RS sends
        // a null entity as an empty 204 response.
        return getPayload(servletRequest).get(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID);
    }

    @PUT
    @Path("/activeProject/{projectId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Serializable setActiveProject(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId) {
        // Map.put returns the previously active project id, or null, so the response body is the
        // old value and not the new one.
        return getPayload(servletRequest).put(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID, projectId);
    }

    @DELETE
    @Path("/activeProject")
    @Produces(MediaType.TEXT_PLAIN)
    public Serializable deleteActiveProject(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse) {
        // Returns the removed id, or null when no project was active.
        return getPayload(servletRequest).remove(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID);
    }

    @POST
    @Path("/startCampaign/{projectId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response startCampaign(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId) {
        Action action = Action.startCampaign;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            // Sets the start time to now on the loaded info before it is passed to startRunning.
            projectInfo.setStartRunningAt(Calendar.getInstance());
            projectHelper.startRunning(projectInfo.getProject(), userSession.getUserID(), userSession);
            // After the project is read again, the NOT_RUNNING precondition of all four campaign
            // actions is set to false and the state is forced to START_RUNNING. The response shows
            // these values, not the ones that were read.
            ProjectInfo p = getProjectInfo(servletRequest, projectId);
            p.getActions().get(Action.startCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.scheduleStartCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.stopCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.scheduleStopCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.setState(ProjectState.START_RUNNING);
            return p;
        });
    }

    @POST
    @Path("/stopCampaign/{projectId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopCampaign(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @PathParam("projectId") String projectId) {
        Action action = Action.stopCampaign;
        return tryExecuteAction(action, projectId, () -> {
            final Session userSession = getUserSession(servletRequest);
            jcrClusterSync(userSession);
            ProjectInfo projectInfo = getProjectInfoIfAuthorizedAction(servletRequest, projectId, action);
            // Stops the campaign and then applies the same precondition overrides as
            // startCampaign, with the state forced to STOP_RUNNING. No stop time is set on the
            // info here.
            projectHelper.stopRunning(projectInfo.getProject(), userSession.getUserID(), userSession);
            ProjectInfo p = getProjectInfo(servletRequest, projectId);
            p.getActions().get(Action.startCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.scheduleStartCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.stopCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.getActions().get(Action.scheduleStopCampaign).getPreconditions().put(Precondition.NOT_RUNNING, false);
            p.setState(ProjectState.STOP_RUNNING);
            return p;
        });
    }

    private String getAuthorizedFor(final Session userSession) {
        final Set<Action> authorizedProjectActions = this.projectHelper.getAuthorizedActions(userSession).getProjectActions();

        // Wraps each action name in quotes and joins them into a JSON-style array in the set's
        // iteration order. For example, {createProject, deleteProject} gives
        // ["createProject","deleteProject"], and an empty set gives [].
        return authorizedProjectActions.stream()
                .map(e -> '"' + e.name() + '"')
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Takes the user session as a parameter, so callers that already hold it reuse the same
     * instance. The other overload fetches the session from the request instead.
     */
    private ProjectInfo getProjectInfo(HttpServletRequest servletRequest, String id, final Session userSession) {
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        final Locale locale = getLocale(servletRequest);
        return projectInfoService.getProjectInfo(id, hostname, locale, userSession, getSystemSession(servletRequest));
    }

    /**
     * The session of the requesting user. Validation results and most writes depend on this user's
     * permissions.
     */
    private Session getUserSession(HttpServletRequest servletRequest) {
        return sessionRequestContextProvider.getJcrSession(servletRequest);
    }

    /**
     * The system session, which the message store and rejections use to write. Project infos also
     * take it alongside the user's session.
     */
    private Session getSystemSession(HttpServletRequest servletRequest) {
        return sessionRequestContextProvider.getSystemSession(servletRequest);
    }

    private void jcrClusterSync(Session session) {
        try {
            // Per JCR, refresh(true) keeps this session's pending changes while making changes
            // saved elsewhere visible. A failure is wrapped so that tryExecuteAction maps it like
            // any other workflow error.
            session.refresh(true);
        } catch (RepositoryException e) {
            throw new WpmWorkflowException("Exception while refreshing JCR session.", e);
        }
    }

    private Locale getLocale(final HttpServletRequest servletRequest) {
        return sessionRequestContextProvider.getLocale(servletRequest);
    }

    private Response tryExecuteAction(Enum<?> action, String projectKey, Supplier<?> actionSupplier) {
        LockResource lockResource = null;
        try {
            // The lock is keyed by the project id and taken only when both an action and a key are
            // given. create (no key) and read (no action, no key) run without a lock.
            if (action != null && projectKey != null) {
                lockResource = LockManagerUtils.waitForLock(lockManager, projectKey, WAIT_INTERVAL, MAX_WAIT_MILLIS);
            }
            // Whatever the supplier returns becomes the 200 entity. A ProjectInfo, Message or
            // Boolean is serialised as JSON.
            return Response.ok(actionSupplier.get()).build();
        } catch (RuntimeException e) {
            // Catches every RuntimeException from the supplier, including the WpmWorkflowException
            // thrown by the helpers, and gives it to the handler with the action.
            return exceptionHandler.handle(action, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when waiting for the lock was
            // interrupted, then reports the interruption as a workflow error.
            Thread.currentThread().interrupt();
            return exceptionHandler.handle(action, new WpmWorkflowException(e));
        } catch (TimeoutException e) {
            return exceptionHandler.handle(action, new WpmWorkflowException(e));
        } catch (LockException e) {
            // A LockException from waitForLock becomes a message that names the project and asks
            // the client to retry.
            final String msg = String.format("Project '%s' is being locked by another request. Try again", projectKey);
            return exceptionHandler.handle(action, new WpmWorkflowException(msg, e));
        } finally {
            // The lock is closed in finally, so it is released after success and after every
            // handled failure; when no lock was taken, nothing is closed.
            if (lockResource != null) {
                lockResource.close();
            }
        }
    }

    private ProjectInfo getProjectInfoIfSaveProjectFieldsAuthorized(final HttpServletRequest servletRequest,
                                                                    final String projectId,
                                                                    final Calendar startRunningAt,
                                                                    final Calendar stopRunningAt) {
        // Reads the stored project and compares its schedule with the request's values before
        // anything is saved.
        final ProjectInfo projectInfo = getProjectInfo(servletRequest, projectId);

        // The scheduleStartCampaign check runs only when the start time differs from the stored
        // one. Sending the same value, or null for both, needs no schedule permission.
        if (!isSame(projectInfo.getStartRunningAt(), startRunningAt)) {
            projectActionValidator.validateAction(projectInfo, Action.scheduleStartCampaign);
        }

        if (!isSame(projectInfo.getStopRunningAt(), stopRunningAt)) {
            projectActionValidator.validateAction(projectInfo, Action.scheduleStopCampaign);
        }

        // If we made it here, user may save fields that don't include start and/or stop running timestamps
        projectActionValidator.validateAction(projectInfo, Action.saveProjectFields);
        return projectInfo;
    }

    /**
     * Null-safe comparison by instant: both null gives true, only one null gives false, otherwise
     * compareTo compares the milliseconds since the epoch. For example, 10:00 UTC and 11:00 UTC+1
     * count as the same.
     */
    private boolean isSame(final Calendar cal1, final Calendar cal2) {
        if (cal1 == null) {
            return cal2 == null;
        }
        return cal2 != null && cal1.compareTo(cal2) == 0;
    }

    private ProjectInfo getProjectInfoIfAuthorizedAction(final HttpServletRequest servletRequest,
                                                         final String projectId,
                                                         final Action action) throws WpmWorkflowException {
        // Loads the project and runs the validator for a project-level action.
        final ProjectInfo projectInfo = getProjectInfo(servletRequest, projectId);
        projectActionValidator.validateAction(projectInfo, action);
        return projectInfo;
    }

    private ProjectInfo getProjectInfoIfAuthorizedDocumentAction(final HttpServletRequest servletRequest,
                                                                 final String projectId,
                                                                 final String itemId,
                                                                 final DocumentAction action) throws WpmWorkflowException {
        final ProjectInfo projectInfo = getProjectInfo(servletRequest, projectId);
        // Validates a document action on one item of the project. The item id is passed to the
        // validator unchanged.
        projectActionValidator.validateDocumentAction(projectInfo, itemId, action);
        return projectInfo;
    }

    private ProjectInfo getProjectInfoIfAuthorizedChannelAction(final HttpServletRequest servletRequest,
                                                                final String projectId,
                                                                final String itemId,
                                                                final ChannelAction action) throws WpmWorkflowException {
        final ProjectInfo projectInfo = getProjectInfo(servletRequest, projectId);
        // Same as the document variant, but for channel actions on a channel id.
        projectActionValidator.validateChannelAction(projectInfo, itemId, action);
        return projectInfo;
    }

    private ProjectInfo getProjectInfo(final HttpServletRequest servletRequest, final String projectId) {
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        final Session session = getUserSession(servletRequest);
        final Locale locale = getLocale(servletRequest);
        // Fetches the user session from the request again; the provider is asked each time it is
        // needed.
        return projectInfoService.getProjectInfo(projectId, hostname, locale, session, getSystemSession(servletRequest));
    }

    private Map<String, Serializable> getPayload(@Context HttpServletRequest servletRequest) {
        // The payload map belongs to the CMS context of the HTTP session, so the active project is
        // remembered per browser session.
        return CmsSessionContext.getContext(servletRequest.getSession()).getContextPayload();
    }

    private void save(Session session) throws WpmWorkflowException {
        try {
            // On failure the error is logged and pending changes are discarded with
            // refresh(false), so the session is not left holding unsaved edits.
            session.save();
        } catch (RepositoryException e) {
            log.error("Repository exception while trying to persist changes.", e);
            try {
                // Refreshes only a live session that still has pending changes. A session that is
                // closed or already clean is left alone.
                if (session.isLive() && session.hasPendingChanges()) {
                    session.refresh(false);
                }
            } catch (RepositoryException e2) {
                log.error("Repository exception.", e2);
                // If discarding also fails, the second error is logged, but the exception thrown
                // still wraps the original save failure.
                throw new WpmWorkflowException(e);
            }
            throw new WpmWorkflowException(e);
        }
    }

    private void logWpmEvent(final Session session, final ProjectInfo projectInfo, String documentId,
                             String branchId, Enum<?> action) {
        // documentId and branchId may be null for project-level actions. They are set on the event
        // as documentId and channelId.
        final WpmEvent wpmEvent = projectEventService.newInstance(projectInfo.getProject(), session.getUserID(), action)
                .documentId(documentId)
                .channelId(branchId);
        // Posts the event with the current instant, then notifies the content editor for every
        // document id of the project.
        projectEventService.post(wpmEvent, Instant.now());
        // notify CMS Content Editor
        cmsContentEditorNotifier.dispatchEvents(projectInfo.getDocumentIds());
    }

    private Message addMessageAndSaveSession(Message message, Session systemSession) {
        // Adds the message through the system session and saves that session. Only then is the id
        // the service returned set on the message, which the endpoint sends back.
        final String messageId = projectMessageService.addMessage(message, systemSession);
        save(systemSession);
        message.setId(messageId);
        return message;
    }
}
