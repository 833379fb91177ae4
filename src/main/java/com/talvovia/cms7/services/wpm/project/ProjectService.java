package com.talvovia.cms7.services.wpm.project;

import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;

/**
 * Provides project details, if the project exists.
 */
public interface ProjectService {

    /**
     * Return all projects. The keys are the corresponding project IDs.
     */
    Map<String, Project> getProjects();

    /**
     * Return all projects for the given request. The keys are the
     * corresponding project IDs.
     */
    Map<String, Project> getProjects(ServletRequest request);

    /**
     * Return the project with the given project ID.
     */
    Optional<Project> getProject(String projectId);

    /**
     * Return the project with the given project ID for the given request.
     */
    Optional<Project> getProject(String projectId, ServletRequest request);
}
