package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Manages start and stop campaign jobs for a project and exposes its schedule history.
 */
public interface ProjectScheduleService {

    /**
     * Return the complete history of schedules.
     * Includes the current schedule (if scheduled) and all historic scheduled start/stop
     * of campaigns. The current schedule (if any) is returned first in the list. After that schedules are listed in reverse
     * order of time.
     */
    List<ProjectSchedule> getHistoricSchedules(Project project, Session session);

    /**
     * Update the scheduler if another campaign running/stopping date is updated
     *
     * @param project the project
     * @param session user session
     * @throws RepositoryException when there is a problem loading or saving nodes in the session
     * @throws WpmIllegalStateException when scheduling a campaign start date before now or a campaign end date before the start date
     */
    void updateRunningInterval(Project project, Session session) throws RepositoryException,
            WpmIllegalStateException;

    /**
     * Schedules the project to start running. If the {@link Project#getStopRunningAfter()} is less than or equal to
     * the start date, the stop date is also reset.
     * @param project the project
     * @param session user session
     * @throws RepositoryException when there is a problem loading or saving nodes in the session
     */
    void startRunning(Project project, Session session) throws RepositoryException, WpmIllegalStateException;

    /**
     * Schedules the project to stop running. Any start scheduler is removed.
     * @param project the project
     * @param session user session
     * @throws RepositoryException when there is a problem loading or saving nodes in the session
     */
    void stopRunning(Project project, Session session) throws RepositoryException, WpmIllegalStateException;
}
