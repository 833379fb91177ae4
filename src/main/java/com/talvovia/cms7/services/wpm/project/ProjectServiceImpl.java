/*
 * Serves the map of projects from a cache that is filled on first read and dropped whenever a JCR
 * observation event reports a node or property change below the projects path. The map begins with
 * a fresh master entry, followed by each project node that loads, in repository order. Nodes that
 * fail to load are logged and left out. The variants that take a request ignore it and return the
 * same cache. destroy removes the listener that the constructor registers.
 */
package com.talvovia.cms7.services.wpm.project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;
import javax.servlet.ServletRequest;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;
import com.talvovia.cms7.targeting.Invalidatable;
import com.talvovia.repository.wpm.project.ProjectException;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The projects: master and those stored below the projects folder, read once and kept until
 * invalidated, which happens on every change below the projects folder too.
 */
public class ProjectServiceImpl implements ProjectService, Invalidatable {

    private static final Logger log = LoggerFactory.getLogger(ProjectServiceImpl.class);

    private final Session session;
    /**
     * Any batch of events just drops the cache; the listener does not look at which node changed.
     */
    private final EventListener listener = events -> invalidate();
    /**
     * Volatile so that a null written by invalidate, possibly on an observation thread, is seen by
     * readers; null means the next read reloads.
     */
    private volatile Map<String, Project> projects;

    public ProjectServiceImpl(final Session systemSession) throws RepositoryException {
        this.session = systemSession;
        // Deep listener on the projects path with no identifier or node type filter; the final
        // false means changes saved through this same session are reported too.
        session.getWorkspace().getObservationManager().addEventListener(listener,
                Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED,
                ProjectJcrUtils.PROJECTS_PATH, true, null, null, false);
    }

    public void destroy() {
        try {
            session.getWorkspace().getObservationManager().removeEventListener(listener);
        } catch (RepositoryException e) {
            log.warn("Cannot stop listening to project changes", e);
        }
    }

    @Override
    public Map<String, Project> getProjects() {
        // Reads the field once into a local so that an invalidate between the check and the return
        // cannot make this return null. Two threads that both see null each call load; the lock
        // runs the loads one after the other, and whichever thread assigns last wins.
        Map<String, Project> current = projects;
        if (current == null) {
            current = load();
            projects = current;
        }
        return current;
    }

    private synchronized Map<String, Project> load() {
        final Map<String, Project> loaded = new LinkedHashMap<>();
        final Project master = SystemProjects.getMaster();
        loaded.put(master.getId(), master);
        try {
            // Discards pending changes of the session so the read sees the latest persisted
            // projects.
            session.refresh(false);
            for (Node projectNode : ProjectJcrUtils.getProjectNodes(session)) {
                try {
                    final Project project = ProjectJcrUtils.loadProject(projectNode);
                    loaded.put(project.getId(), project);
                } catch (ProjectException e) {
                    // One project that cannot be loaded is skipped rather than failing the whole
                    // map.
                    log.warn("Skipping project: {}", e.getMessage());
                }
            }
        } catch (RepositoryException e) {
            // Wrapped unchecked, so getProjects and getProject throw it. The cache stays null, and
            // the next call tries again.
            throw new WpmWorkflowException(e);
        }
        // Read-only view, so callers that share the cached map cannot change it.
        return Collections.unmodifiableMap(loaded);
    }

    @Override
    public Map<String, Project> getProjects(final ServletRequest request) {
        return getProjects();
    }

    @Override
    public Optional<Project> getProject(final String projectId) {
        return Optional.ofNullable(getProjects().get(projectId));
    }

    @Override
    public Optional<Project> getProject(final String projectId, final ServletRequest request) {
        return getProject(projectId);
    }

    @Override
    public void invalidate() {
        projects = null;
    }
}
