/*
 * Builds the projects REST resource and wires in every service it needs. Most services are fetched
 * from the service registry once, when the resource is created, and stored by setter. The module
 * also supplies an exception handler, with a table that maps exception classes to HTTP statuses,
 * and a new action validator. The @RequiresService annotation names the service types this module
 * depends on.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.project.ProjectChannelService;
import com.talvovia.cms7.services.wpm.project.ProjectDocumentService;
import com.talvovia.cms7.services.wpm.project.ProjectHelper;
import com.talvovia.cms7.services.wpm.project.ProjectInfoService;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.WpmRunningIntervalException;
import com.talvovia.cms7.services.wpm.project.message.ProjectMessageService;
import com.talvovia.cms7.services.wpm.project.observation.CmsContentEditorNotifier;
import com.talvovia.cms7.services.wpm.project.observation.EventsCounterService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.repository.jaxrs.api.JsonResourceServiceModule;
import org.talvovia.repository.jaxrs.api.SessionRequestContextProvider;
import org.talvovia.repository.modules.RequiresService;

/**
 * REST API for managing projects
 */
@RequiresService(types = {ProjectWorkflowService.class, ProjectHelper.class,
        ProjectChannelService.class, ProjectDocumentService.class, ProjectMessageService.class, ProjectInfoService.class,
        EventsCounterService.class, CmsContentEditorNotifier.class, ProjectEventService.class})
public class ProjectsServiceModule extends JsonResourceServiceModule {

    @Override
    protected Object getRestResource(final SessionRequestContextProvider sessionRequestContextProvider) {
        final ProjectsResource projectsResource = new ProjectsResource();
        // Unlike the channel module, these lookups run once here, so the resource keeps the
        // instances that were registered when it was built.
        projectsResource.setProjectWorkflowService(HippoServiceRegistry.getService(ProjectWorkflowService.class));
        projectsResource.setProjectHelper(HippoServiceRegistry.getService(ProjectHelper.class));
        projectsResource.setSessionRequestContextProvider(sessionRequestContextProvider);
        projectsResource.setProjectChannelService(HippoServiceRegistry.getService(ProjectChannelService.class));
        projectsResource.setProjectDocumentService(HippoServiceRegistry.getService(ProjectDocumentService.class));
        projectsResource.setProjectMessageService(HippoServiceRegistry.getService(ProjectMessageService.class));
        projectsResource.setProjectInfoService(HippoServiceRegistry.getService(ProjectInfoService.class));
        // LockManager is also fetched here, although the annotation does not list it.
        projectsResource.setLockManager(HippoServiceRegistry.getService(LockManager.class));
        projectsResource.setEventsCounterService(HippoServiceRegistry.getService(EventsCounterService.class));
        projectsResource.setCmsContentEditorNotifier(HippoServiceRegistry.getService(CmsContentEditorNotifier.class));

        // The handler matches keys against an exception's exact class, looking first at its cause.
        // A WpmWorkflowException that wraps a WpmIllegalStateException gives 400. A subclass of a
        // listed class, or any class not listed, falls back to 500.
        Map<Class<? extends Throwable>, Response.Status> statusMap = new HashMap<>();
        statusMap.put(LifeCycleException.class, Response.Status.BAD_REQUEST);
        statusMap.put(WpmIllegalStateException.class, Response.Status.BAD_REQUEST);
        statusMap.put(WpmRunningIntervalException.class, Response.Status.BAD_REQUEST);
        projectsResource.setExceptionHandler(new WpmExceptionHandlerImpl(statusMap));
        // The validator keeps no state, so a fresh instance per resource is enough.
        projectsResource.setProjectActionValidator(new ProjectActionValidatorImpl());
        projectsResource.setProjectEventService(HippoServiceRegistry.getService(ProjectEventService.class));
        return projectsResource;
    }
}
