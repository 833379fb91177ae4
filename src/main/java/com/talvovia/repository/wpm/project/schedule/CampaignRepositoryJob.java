/*
 * Runs when a scheduled campaign job fires. It reads the project id, action and user from the job
 * attributes, loads the project and applies the action only when the project's state fits it. A
 * start turns APPROVED into RUNNING from now. A stop turns RUNNING back into APPROVED, ends the
 * campaign now and records the finished campaign as a new child of hippowpm:schedules. Any other
 * combination is logged and skipped without a save. Otherwise the project fields and modification
 * data are written and saved together.
 */
package com.talvovia.repository.wpm.project.schedule;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Session;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.ProjectScheduleJcrUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.repository.scheduling.RepositoryJob;
import org.talvovia.repository.scheduling.RepositoryJobExecutionContext;

/**
 * Performs a scheduled campaign start or stop: an approved project starts running from now, a
 * running project stops now, returns to approved, and the campaign is kept in its schedule history.
 */
public class CampaignRepositoryJob implements RepositoryJob {

    private static final Logger log = LoggerFactory.getLogger(CampaignRepositoryJob.class);

    @Override
    public void execute(final RepositoryJobExecutionContext context) throws Exception {
        final Session session = context.getSession();
        final String projectId = context.getAttribute(CampaignRepositoryJobInfo.PROJECT_ID);
        // An action name that is not an Action constant makes valueOf throw, and the job fails
        // before anything is changed.
        final Action action = Action.valueOf(context.getAttribute(CampaignRepositoryJobInfo.ACTION));
        final Node projectNode = ProjectJcrUtils.getProjectNode(projectId, session);
        final Project project = ProjectJcrUtils.loadProject(projectNode);
        final Calendar now = Calendar.getInstance();
        // A start for a project that is not approved, or a stop for one that is not running, falls
        // through to the skip branch rather than failing.
        if (action == Action.startCampaign && project.getState() == ProjectState.APPROVED) {
            project.setState(ProjectState.RUNNING);
            project.setStartRunningFrom(now);
        } else if (action == Action.stopCampaign && project.getState() == ProjectState.RUNNING) {
            project.setState(ProjectState.APPROVED);
            project.setStopRunningAfter(now);
            // The history folder is created on the first stop of a project.
            final Node history = projectNode.hasNode(ProjectScheduleJcrUtils.SCHEDULES)
                    ? projectNode.getNode(ProjectScheduleJcrUtils.SCHEDULES)
                    : projectNode.addNode(ProjectScheduleJcrUtils.SCHEDULES, "hippowpm:schedules");
            // Each stop adds another node named "schedule", one per completed campaign, with the
            // start time set when the campaign began and the stop time now.
            final Node schedule = history.addNode("schedule", "hippowpm:schedule");
            schedule.setProperty("hippowpm:startRunningFrom", project.getStartRunningFrom());
            schedule.setProperty("hippowpm:stopRunningAfter", now);
        } else {
            log.info("Skipping {} of project '{}' in state {}", action, projectId, project.getState());
            // Returning here leaves the session unsaved, so a skipped job changes nothing.
            return;
        }
        ProjectJcrUtils.setProperties(project, projectNode);
        ProjectJcrUtils.setModified(context.getAttribute(CampaignRepositoryJobInfo.USER_ID), projectNode);
        // A single save commits the new state, the history entry and the modification data
        // together.
        session.save();
        log.info("Performed {} of project '{}', now {}", action, projectId, project.getState());
    }
}
