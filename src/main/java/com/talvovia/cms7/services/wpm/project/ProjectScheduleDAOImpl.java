/*
 * Looks up the project's repository node by its id and reads the schedule history from it, turning
 * any repository failure into an empty list.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.ProjectScheduleJcrUtils;

import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectScheduleDAOImpl implements ProjectScheduleDAO {

    private static final Logger log = LoggerFactory.getLogger(ProjectScheduleDAOImpl.class);

    @Override
    public List<ProjectSchedule> getHistoricSchedules(final Project project, final Session session) {
        try {
            final Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
            return ProjectScheduleJcrUtils.getHistoricSchedules(projectNode);
        } catch (RepositoryException e) {
            // A failed lookup gives callers the same empty list as a project that has no
            // schedules; the failure shows only in this error log entry.
            log.error("Failed to get historic schedules for project {}, returning empty list.", project, e);
        }
        return Collections.emptyList();
    }

}
