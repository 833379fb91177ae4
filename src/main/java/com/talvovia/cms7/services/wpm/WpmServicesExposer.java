/*
 * Builds and wires the project workflow services when the repository starts this daemon module,
 * and publishes them in HippoServiceRegistry. The service objects kept in final fields are created
 * with the module. initialize then creates the DAOs, the schedule, process, authorization and
 * localization helpers, and links everything through setters. Only after that does it register ten
 * instances in the registry, and shutdown unregisters the same ten. The session passed to
 * initialize is shared by the impersonating session supplier, the approval policy DAO and the
 * editor notifier. setSecurityServiceSupplier only takes effect if it is called before initialize.
 */
package com.talvovia.cms7.services.wpm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.hst.WorkspaceHasher;
import com.talvovia.cms7.services.wpm.approvalpolicy.ApprovalPolicyDAO;
import com.talvovia.cms7.services.wpm.approvalpolicy.ApprovalPolicyDAOImpl;
import com.talvovia.cms7.services.wpm.hst.WorkspaceHasherImpl;
import com.talvovia.cms7.services.wpm.lifecycle.WpmLifeCycleServiceImpl;
import com.talvovia.cms7.services.wpm.project.BusinessKeyGenerator;
import com.talvovia.cms7.services.wpm.project.ChannelInfoServiceImpl;
import com.talvovia.cms7.services.wpm.project.DocumentItemDAOImpl;
import com.talvovia.cms7.services.wpm.project.ProjectActionAuthorizerImpl;
import com.talvovia.cms7.services.wpm.project.ProjectChannelService;
import com.talvovia.cms7.services.wpm.project.ProjectChannelServiceImpl;
import com.talvovia.cms7.services.wpm.project.ProjectDAOImpl;
import com.talvovia.cms7.services.wpm.project.ProjectDocumentService;
import com.talvovia.cms7.services.wpm.project.ProjectDocumentServiceImpl;
import com.talvovia.cms7.services.wpm.project.ProjectHelper;
import com.talvovia.cms7.services.wpm.project.ProjectHelperImpl;
import com.talvovia.cms7.services.wpm.project.ProjectInfoService;
import com.talvovia.cms7.services.wpm.project.ProjectInfoServiceImpl;
import com.talvovia.cms7.services.wpm.project.ProjectLifeCycleServiceImpl;
import com.talvovia.cms7.services.wpm.project.ProjectNodeNameGenerator;
import com.talvovia.cms7.services.wpm.project.ProjectScheduleDAOImpl;
import com.talvovia.cms7.services.wpm.project.ProjectScheduleServiceImpl;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowServiceImpl;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageService;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageServiceImpl;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.observation.CmsContentEditorNotifier;
import com.talvovia.cms7.services.wpm.project.observation.CmsContentEditorNotifierImpl;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectMessageEventCounter;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.wpm.WpmProjectWorkflowServiceImpl;
import com.talvovia.cms7.services.wpm.wpm.WpmProcessServiceImpl;
import com.talvovia.cms7.services.wpm.wpm.WpmStateVariablesConverterImpl;
import com.talvovia.repository.wpm.project.ImpersonatingSessionSupplier;
import com.talvovia.repository.wpm.project.ProjectLocalizationServiceImpl;
import com.talvovia.repository.wpm.project.message.MessageDAO;
import com.talvovia.repository.wpm.project.message.MessageDAOImpl;
import com.talvovia.repository.wpm.project.message.MessageLocalizationServiceImpl;
import com.talvovia.repository.wpm.project.message.WpmRepositoryStringInterpolator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.modules.DaemonModule;
import org.talvovia.repository.modules.ProvidesService;
import org.talvovia.repository.modules.RequiresService;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.talvovia.repository.security.SecurityService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresService(types = {
        ProjectService.class,
        ProjectMessageEventCounter.class,
        ProjectEventService.class,
        LocalizationService.class,
        RepositoryScheduler.class
})
@ProvidesService(types = {
        ProjectWorkflowService.class,
        ProjectHelper.class,
        ProjectDocumentService.class,
        ProjectChannelService.class,
        ProjectMessageService.class,
        ProjectInfoService.class,
        CmsContentEditorNotifier.class
})
public class WpmServicesExposer implements DaemonModule {

    private final Logger log = LoggerFactory.getLogger(WpmServicesExposer.class);

    // exposed services
    private final WpmLifeCycleServiceImpl lifeCycleService = new WpmLifeCycleServiceImpl();
    // The lock manager is looked up once, when this module object is constructed, and not during
    // initialize. The workflow service keeps whatever the registry held at that moment.
    private final ProjectWorkflowServiceImpl projectWorkflowService =
            new ProjectWorkflowServiceImpl(HippoServiceRegistry.getService(LockManager.class));
    private final ProjectHelperImpl projectHelperImpl = new ProjectHelperImpl();
    private final ProjectChannelServiceImpl projectChannelService = new ProjectChannelServiceImpl();
    private final ProjectDocumentServiceImpl projectDocumentService = new ProjectDocumentServiceImpl();
    private final ProjectMessageServiceImpl projectMessageService = new ProjectMessageServiceImpl();
    private final ProjectInfoServiceImpl projectInfoService = new ProjectInfoServiceImpl();
    private final CmsContentEditorNotifierImpl cmsContentEditorNotifier = new CmsContentEditorNotifierImpl();
    // This field is assigned in initialize, so it stays null until then. The read-permission
    // lambda passed to the document item DAO reads this field at call time, so it sees the
    // instance created there.
    private WpmProjectWorkflowServiceImpl wpmProjectWorkflowService;
    // This supplier may be injected through the setter before initialize runs. If it is still null
    // when initialize reaches the document item DAO, a default registry-lookup supplier is
    // installed instead.
    private Supplier<SecurityService> securityServiceSupplier;
    // The workspace hasher gets no wiring. It is only registered and unregistered together with
    // the other services.
    private final WorkspaceHasher workspaceHasher = new WorkspaceHasherImpl();

    /**
     * Initialize the WPM services
     */
    @Override
    public void initialize(final Session session) {
        log.info("initializing");

        // The schedule service is local to initialize. It is shared by the project helper and the
        // project info service, and it is never registered itself.
        ProjectScheduleServiceImpl projectScheduleService = new ProjectScheduleServiceImpl();
        projectScheduleService.setRepositoryScheduler(HippoServiceRegistry.getService(RepositoryScheduler.class));
        projectScheduleService.setProjectScheduleDAO(new ProjectScheduleDAOImpl());

        projectHelperImpl.setProjectService(HippoServiceRegistry.getService(ProjectService.class));
        projectHelperImpl.setProjectLocalizationService(new ProjectLocalizationServiceImpl(HippoServiceRegistry.getService(LocalizationService.class)));
        projectHelperImpl.setProjectScheduleService(projectScheduleService);
        // One project DAO instance is shared by the project lifecycle service and the project
        // helper, so both act on projects through the same node name and business key generators.
        final ProjectDAOImpl projectDAO = new ProjectDAOImpl();
        projectDAO.setNodeNameGenerator(new ProjectNodeNameGenerator());
        projectDAO.setBusinessKeyGenerator(new BusinessKeyGenerator());
        final WpmProcessServiceImpl wpmProcessService = new WpmProcessServiceImpl();
        // The external process service is resolved on every call of this supplier rather than once
        // here, because it is not a required service. If the registry has none at call time, the
        // call fails with an ExternalProcessException naming the missing type.
        wpmProcessService.setExternalProcessService(() -> Optional.ofNullable(HippoServiceRegistry
                .getService(ExternalProcessService.class))
                .orElseThrow((() -> new ExternalProcessException("Cannot get " + ExternalProcessService.class.getSimpleName() + " from registry"))));
        wpmProcessService.setConverter(new WpmStateVariablesConverterImpl(new ObjectMapper()));
        // This supplier is built from the session given to initialize with the user id
        // "workflowuser". The same supplier is handed to both the project lifecycle service and
        // the project helper.
        final ImpersonatingSessionSupplier sessionSupplier = ImpersonatingSessionSupplier.createSupplier("workflowuser", session);

        RepositoryScheduler repositoryScheduler = HippoServiceRegistry.getService(RepositoryScheduler.class);
        projectScheduleService.setRepositoryScheduler(repositoryScheduler);

        // The project lifecycle service receives the same channel and document service instances
        // that are registered below. It also gets the ProjectService as its invalidatable project
        // service.
        final ProjectLifeCycleServiceImpl projectLifeCycleService = new ProjectLifeCycleServiceImpl();
        projectLifeCycleService.setSessionSupplier(sessionSupplier);
        projectLifeCycleService.setProjectDAO(projectDAO);
        projectLifeCycleService.setProjectChannelService(projectChannelService);
        projectLifeCycleService.setProjectDocumentService(projectDocumentService);
        projectLifeCycleService.setInvalidatableProjectService(HippoServiceRegistry.getService(ProjectService.class));

        // The WPM lifecycle service wraps a one-element set, so the project lifecycle service is
        // the only lifecycle service it is given.
        lifeCycleService.setLifeCycleServices(Collections.singleton(projectLifeCycleService));
        wpmProjectWorkflowService = new WpmProjectWorkflowServiceImpl();
        wpmProjectWorkflowService.setWpmProcessService(wpmProcessService);

        // The approval policy DAO is bound to the session passed to initialize, not to the
        // impersonating supplier.
        final ApprovalPolicyDAO approvalPolicyDAO = new ApprovalPolicyDAOImpl(session);
        wpmProjectWorkflowService.setApprovalPolicyDAO(approvalPolicyDAO);

        // Each role name is mapped to the set of actions allowed for it. ProjectsWebmaster gets
        // every Action except deleteProject, and ProjectsManagerAdmin gets all of them. For
        // example, deleteProject appears in the admin set but not in the webmaster set.
        Map<String, Set<Action>> roleToActionMap = new HashMap<>();
        roleToActionMap.put("ProjectsWebmaster", EnumSet.complementOf(EnumSet.of(Action.deleteProject)));
        roleToActionMap.put("ProjectsManagerAdmin", EnumSet.allOf(Action.class));

        // The channel actions follow the same pattern: ProjectsWebmaster gets everything except
        // deleteChannel, and ProjectsManagerAdmin gets every ChannelAction.
        Map<String, Set<ChannelAction>> roleToChannelActionMap = new HashMap<>();
        roleToChannelActionMap.put("ProjectsWebmaster", EnumSet.complementOf(EnumSet.of(ChannelAction.deleteChannel)));
        roleToChannelActionMap.put("ProjectsManagerAdmin", EnumSet.allOf(ChannelAction.class));

        // Only addMessage goes into the set passed to the authorizer as its third argument, beside
        // the two role maps.
        final Set<Action> roleAgnosticAllowedActions = EnumSet.of(Action.addMessage);
        ProjectActionAuthorizerImpl projectActionAuthorizer = new ProjectActionAuthorizerImpl(roleToActionMap, roleToChannelActionMap, roleAgnosticAllowedActions);

        // The helper receives the same registered channel, message and workflow service instances,
        // so state held by those services is shared with the helper.
        projectHelperImpl.setProjectChannelService(projectChannelService);
        projectHelperImpl.setProjectDAO(projectDAO);
        projectHelperImpl.setProjectLifeCycleService(projectLifeCycleService);
        projectHelperImpl.setProjectActionAuthorizer(projectActionAuthorizer);
        projectHelperImpl.setSessionSupplier(sessionSupplier);
        projectHelperImpl.setProjectMessageService(projectMessageService);
        projectHelperImpl.setProjectWorkflowService(projectWorkflowService);

        // The project workflow service delegates to the WPM workflow service created above. That
        // is why the WPM workflow service must exist before this call.
        projectWorkflowService.setWpmProjectWorkflowService(wpmProjectWorkflowService);
        projectWorkflowService.setProjectMessageService(projectMessageService);

        DocumentItemDAOImpl documentItemDAO = new DocumentItemDAOImpl();
        // The null check keeps a supplier injected before initialize. The default supplier queries
        // the registry on each get. When no SecurityService is found, it logs a warning and
        // returns null to the DAO instead of throwing.
        if (securityServiceSupplier == null) {
            setSecurityServiceSupplier(() -> {
                final SecurityService securityService = HippoServiceRegistry.getService(SecurityService.class);
                if (securityService == null) {
                    log.warn("Could not obtain securityService");
                }
                return securityService;
            });
        }
        documentItemDAO.setSecurityServiceSupplier(securityServiceSupplier);
        // This lambda defers to the WPM workflow service each time the DAO asks, so the flag is
        // not fixed at initialize.
        documentItemDAO.setIgnoreDocumentReadPermissions(() -> wpmProjectWorkflowService.ignoreDocumentReadPermissions());
        projectDocumentService.setDocumentItemDAO(documentItemDAO);

        // The message DAO and the localization service set up here are used only through the
        // message service. The event service and the event counter come from the registry as
        // required services.
        MessageDAO messageDAO = new MessageDAOImpl();
        projectMessageService.setMessageDAO(messageDAO);
        projectMessageService.setProjectEventService(HippoServiceRegistry.getService(ProjectEventService.class));
        projectMessageService.setProjectMessageEventCounter(HippoServiceRegistry.getService(ProjectMessageEventCounter.class));

        MessageLocalizationServiceImpl messageLocalizationService = new MessageLocalizationServiceImpl();
        messageLocalizationService.setLocalizationService(HippoServiceRegistry.getService(LocalizationService.class));
        messageLocalizationService.setTranslationInterpolator(new WpmRepositoryStringInterpolator());
        // Enum values become their names in a string set, so equal names collapse.
        // Action.addMessage, DocumentAction.addMessage and ChannelAction.addMessage all yield
        // "addMessage". The resulting set therefore holds three entries: addMessage, rejectChannel
        // and rejectDocument.
        final Set<String> userActions = Stream.of(Action.addMessage,DocumentAction.addMessage,ChannelAction.addMessage,ChannelAction.rejectChannel,DocumentAction.rejectDocument)
                                                    .map(Enum::name).collect(Collectors.toSet());
        messageLocalizationService.setUserActions(userActions);
        projectMessageService.setMessageLocalizationService(messageLocalizationService);

        projectMessageService.setProjectEventService(HippoServiceRegistry.getService(ProjectEventService.class));

        // The helper gets the document service and the event service only after the document item
        // DAO and the message wiring are complete.
        projectHelperImpl.setProjectDocumentService(projectDocumentService);
        projectHelperImpl.setProjectEventService(HippoServiceRegistry.getService(ProjectEventService.class));

        // The channel info service is created only for the project info service and is not
        // registered.
        final ChannelInfoServiceImpl channelInfoService = new ChannelInfoServiceImpl();
        channelInfoService.setProjectChannelService(projectChannelService);

        // The info service draws on the helper, the WPM workflow service, the channel info
        // service, the document service and the schedule service. All of these are fully wired by
        // this point.
        projectInfoService.setProjectHelper(projectHelperImpl);
        projectInfoService.setWpmProjectWorkflowService(wpmProjectWorkflowService);
        projectInfoService.setChannelInfoService(channelInfoService);
        projectInfoService.setProjectDocumentService(projectDocumentService);
        projectInfoService.setProjectScheduleService(projectScheduleService);

        // The editor notifier is handed the session passed to initialize as a shared system
        // session.
        cmsContentEditorNotifier.setSharedSystemSession(session);

        // register the services
        HippoServiceRegistry.register(lifeCycleService, WpmLifeCycleService.class);
        // Registration comes after all the setter wiring, so any instance found through the
        // registry already has its collaborators in place.
        HippoServiceRegistry.register(projectHelperImpl, ProjectHelper.class);
        HippoServiceRegistry.register(projectWorkflowService, ProjectWorkflowService.class);
        HippoServiceRegistry.register(projectChannelService, ProjectChannelService.class);
        HippoServiceRegistry.register(projectDocumentService, ProjectDocumentService.class);
        HippoServiceRegistry.register(projectMessageService, ProjectMessageService.class);
        HippoServiceRegistry.register(wpmProjectWorkflowService, WpmProjectWorkflowService.class);
        HippoServiceRegistry.register(projectInfoService, ProjectInfoService.class);
        HippoServiceRegistry.register(cmsContentEditorNotifier, CmsContentEditorNotifier.class);
        HippoServiceRegistry.register(workspaceHasher, WorkspaceHasher.class);
    }

    @Override
    public void shutdown() {
        log.info("shutting down");
        // Each unregister call pairs with a register call in initialize and passes the same field
        // instance with the same type. The registered objects are therefore the ones removed.
        HippoServiceRegistry.unregister(lifeCycleService, WpmLifeCycleService.class);
        HippoServiceRegistry.unregister(projectHelperImpl, ProjectHelper.class);
        HippoServiceRegistry.unregister(projectWorkflowService, ProjectWorkflowService.class);
        HippoServiceRegistry.unregister(projectChannelService, ProjectChannelService.class);
        HippoServiceRegistry.unregister(projectDocumentService, ProjectDocumentService.class);
        HippoServiceRegistry.unregister(projectMessageService, ProjectMessageService.class);
        HippoServiceRegistry.unregister(wpmProjectWorkflowService, WpmProjectWorkflowService.class);
        HippoServiceRegistry.unregister(projectInfoService, ProjectInfoService.class);
        HippoServiceRegistry.unregister(cmsContentEditorNotifier, CmsContentEditorNotifier.class);
        HippoServiceRegistry.unregister(workspaceHasher, WorkspaceHasher.class);

    }

    // The value set here is read only inside initialize, so setting it afterwards does not change
    // the supplier already given to the document item DAO.
    public void setSecurityServiceSupplier(final Supplier<SecurityService> securityServiceSupplier) {
        this.securityServiceSupplier = securityServiceSupplier;
    }

}
