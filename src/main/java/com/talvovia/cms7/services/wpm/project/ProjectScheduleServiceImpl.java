/*
 * Keeps the repository scheduler's start-campaign and stop-campaign jobs in line with a project's
 * start and stop dates. The dates on the Project are compared with the dates held on its
 * repository node. When a date changes, the job for that action is removed first, and a new one is
 * scheduled at the new date if there is one. startRunning and stopRunning set the matching date to
 * the current time and schedule the job at once. Both collaborators are injected through setters
 * and must be set before use.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.schedule.CampaignRepositoryJobInfo;

import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.Validate;
import org.talvovia.repository.scheduling.RepositoryJobSimpleTrigger;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectScheduleServiceImpl implements ProjectScheduleService {

    private static final Logger log = LoggerFactory.getLogger(ProjectScheduleServiceImpl.class);

    private RepositoryScheduler repositoryScheduler;
    private ProjectScheduleDAO projectScheduleDAO;

    public void setRepositoryScheduler(final RepositoryScheduler repositoryScheduler) {
        this.repositoryScheduler = repositoryScheduler;
    }

    public void setProjectScheduleDAO(final ProjectScheduleDAO projectScheduleDAO) {
        this.projectScheduleDAO = projectScheduleDAO;
    }

    @Override
    public List<ProjectSchedule> getHistoricSchedules(final Project project, final Session session) {
        // The master project gets an empty list without consulting the DAO.
        if (SystemProjects.isMaster(project)) {
            return Collections.emptyList();
        }
        return projectScheduleDAO.getHistoricSchedules(project, session);
    }

    @Override
    public void updateRunningInterval(Project project, Session session) throws RepositoryException, WpmIllegalStateException {
        // Validate.notNull throws IllegalArgumentException with the given message before any node
        // is read or any job is touched.
        Validate.notNull(project, "project must not be null");
        Validate.notNull(session, "session must not be null");
        Validate.notNull(project.getState(), "project state must not be null");
        Instant now = Instant.now();
        // with 2 seconds grace period in the past
        ProjectValidator.validateProjectSchedule(project, now.minusSeconds(2));

        final Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);

        // only reschedule a job when the project date differs from the date scheduled on the project node
        Instant startRunningFrom = Optional.ofNullable(project.getStartRunningFrom()).map(Calendar::toInstant).orElse(Instant.MAX);
        // A missing date on either side becomes Instant.MAX. Two missing dates therefore count as
        // equal and leave the jobs alone. A date removed from the project differs from the node's
        // date, so the old job is deleted and none is scheduled.
        Instant scheduledStartRunningFrom = Optional.ofNullable(ProjectJcrUtils.getScheduledStartRunningFrom(projectNode)).map(Calendar::toInstant).orElse(Instant.MAX);
        // A running project keeps its start job untouched and only its stop date can be
        // rescheduled. Example: with state APPROVED, project start 12:00 and node start 11:00, the
        // job found under startCampaign is deleted and a 12:00 job is scheduled.
        if (!ProjectState.RUNNING.equals(project.getState()) && !startRunningFrom.equals(scheduledStartRunningFrom)) {
            deleteJob(projectNode, Action.startCampaign);
            if (project.getStartRunningFrom() != null) {
                scheduleJob(projectNode, project, session, Action.startCampaign, project.getStartRunningFrom());
            }
        }
        Instant stopRunningFrom = Optional.ofNullable(project.getStopRunningAfter()).map(Calendar::toInstant).orElse(Instant.MAX);
        Instant scheduledStopRunningFrom = Optional.ofNullable(ProjectJcrUtils.getScheduledStopRunningAfter(projectNode)).map(Calendar::toInstant).orElse(Instant.MAX);

        // Unlike the start date, the stop date is compared and rescheduled in every state, RUNNING
        // included.
        if (!stopRunningFrom.equals(scheduledStopRunningFrom)) {
            deleteJob(projectNode, Action.stopCampaign);
            if (project.getStopRunningAfter() != null) {
                scheduleJob(projectNode, project, session, Action.stopCampaign, project.getStopRunningAfter());
            }
        }
    }

    @Override
    public void startRunning(Project project, Session session) throws RepositoryException {
        Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
        // Any pending start job is removed so that the earlier scheduled start does not stay
        // queued beside the immediate one.
        deleteJob(projectNode, Action.startCampaign);
        final Calendar now = Calendar.getInstance();
        project.setStartRunningFrom(now);
        // if the stop date is less than or equal now, we delete any stop campaign
        if (project.getStopRunningAfter() != null && now.compareTo(project.getStopRunningAfter()) >= 0) {
            // Example: stop at 10:00 and now 10:05 gives compareTo >= 0, so the stop job and the
            // stop date are dropped. A stop at 11:00 is kept together with its job.
            deleteJob(projectNode, Action.stopCampaign);
            project.setStopRunningAfter(null);
        }
        // The job is scheduled at the start date just set, which is the current time.
        scheduleJob(projectNode, project, session, Action.startCampaign, project.getStartRunningFrom());
    }

    @Override
    public void stopRunning(Project project, Session session) throws RepositoryException {
        Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
        // Both pending jobs are removed, so no scheduled start job is left after the project is
        // stopped.
        deleteJob(projectNode, Action.startCampaign);
        deleteJob(projectNode, Action.stopCampaign);
        project.setStopRunningAfter(Calendar.getInstance());
        scheduleJob(projectNode, project, session, Action.stopCampaign, project.getStopRunningAfter());
    }

    /**
     * Builds a job from the node identifier, the project id, the action name and the session's
     * user id. It registers the job with a simple trigger named "default" that fires at the given
     * date.
     */
    private void scheduleJob(final Node projectNode, final Project project, final Session session, Action action, Calendar schedulerStartDate) throws RepositoryException {
        // A null date fails here with IllegalArgumentException rather than inside the scheduler.
        Validate.notNull(schedulerStartDate, String.format("campaign date for %s must not be null", action));
        CampaignRepositoryJobInfo jobInfo = new CampaignRepositoryJobInfo(projectNode.getIdentifier(), project.getId(), action.name(), session.getUserID());
        log.debug("Schedule job for action:{},project:{} and date:{}", action, project, schedulerStartDate.getTime());
        repositoryScheduler.scheduleJob(jobInfo, new RepositoryJobSimpleTrigger("default", schedulerStartDate.getTime()));
    }

    /**
     * Finds the job through a child node named after the action and deletes it by that node's
     * identifier. If there is no such child, nothing happens.
     */
    private void deleteJob(Node projectNode, Action action) throws RepositoryException {
        if (projectNode.hasNode(action.name())) {
            final Node jobNode = projectNode.getNode(action.name());
            final String jobIdentifier = jobNode.getIdentifier();
            log.debug("Delete job with identifier:{}", jobIdentifier);
            repositoryScheduler.deleteJob(jobIdentifier);
        }
    }

}
