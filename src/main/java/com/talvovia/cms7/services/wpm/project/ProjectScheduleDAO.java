package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;

import java.util.List;

import javax.jcr.Session;

/**
 * Reads schedule history for a project from the repository, with the current schedule first and
 * the rest newest first.
 */
public interface ProjectScheduleDAO {

    /**
     * Return all historic as well as the current schedule.
     * The current schedule (if any) is returned first in the list. After that schedules are listed in reverse
     * order of time.
     */
    List<ProjectSchedule> getHistoricSchedules(Project project, Session session);
}
