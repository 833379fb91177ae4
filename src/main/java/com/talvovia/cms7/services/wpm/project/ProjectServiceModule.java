/*
 * Creates the project service on the session the module is given and registers it under the
 * ProjectService type. Shutdown reverses both steps: it unregisters the service first and then
 * removes the service's change listener.
 */
package com.talvovia.cms7.services.wpm.project;

import javax.jcr.Session;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.modules.DaemonModule;
import org.talvovia.repository.modules.ProvidesService;

/**
 * Registers the project service.
 */
@ProvidesService(types = {ProjectService.class})
public class ProjectServiceModule implements DaemonModule {

    private ProjectServiceImpl projectService;

    @Override
    public void initialize(final Session session) throws Exception {
        projectService = new ProjectServiceImpl(session);
        HippoServiceRegistry.register(projectService, ProjectService.class);
    }

    @Override
    public void shutdown() {
        HippoServiceRegistry.unregister(projectService, ProjectService.class);
        projectService.destroy();
    }
}
