/*
 * Declares how ProjectInfo views are built: for one project by id, for every project, or for a
 * given list. Each variant works for a hostname and locale and uses both the user's session and a
 * system session.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.jcr.Session;

/**
 * Get extra projectInfo information now available for projectInfos such as id, runnable etc.
 */
public interface ProjectInfoService {

    /**
     * Returns one ProjectInfo; the implementation throws WpmWorkflowException when none can be
     * produced.
     */
    ProjectInfo getProjectInfo(final String projectId,
                               final String hostname,
                               final Locale locale,
                               final Session userSession,
                               final Session systemSession);

    Stream<ProjectInfo> getProjectInfos(final String hostname,
                                        final Locale locale,
                                        final Session userSession,
                                        final Session systemSession);

    /**
     * The other two variants resolve their projects and then delegate here.
     */
    Stream<ProjectInfo> getProjectInfos(final List<Project> projects,
                                        final String hostname,
                                        final Locale locale,
                                        final Session userSession,
                                        final Session systemSession);
}
