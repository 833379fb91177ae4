package com.talvovia.repository.wpm.project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;

/**
 * Reads the campaign schedules of a project node: the scheduled one from its campaign jobs, the past
 * ones from its hippowpm:schedules children.
 */
public final class ProjectScheduleJcrUtils {

    public static final String SCHEDULES = "hippowpm:schedules";

    private ProjectScheduleJcrUtils() {
    }

    /**
     * The current schedule first, if a campaign start or stop is scheduled, then the past campaigns,
     * latest first.
     */
    public static List<ProjectSchedule> getHistoricSchedules(final Node projectNode) throws RepositoryException {
        final List<ProjectSchedule> schedules = new ArrayList<>();
        final Calendar start = ProjectJcrUtils.getScheduledStartRunningFrom(projectNode);
        final Calendar stop = ProjectJcrUtils.getScheduledStopRunningAfter(projectNode);
        // The current schedule is added only when a start or stop job has a fire time. It is
        // flagged true, and the past ones false.
        if (start != null || stop != null) {
            schedules.add(new ProjectSchedule(start, stop, true));
        }
        final List<ProjectSchedule> past = new ArrayList<>();
        final Node history = JcrUtils.getNodeIfExists(projectNode, SCHEDULES);
        if (history != null) {
            for (Node schedule : new NodeIterable(history.getNodes())) {
                past.add(new ProjectSchedule(JcrUtils.getDateProperty(schedule, ProjectJcrUtils.START_RUNNING_FROM, null),
                        JcrUtils.getDateProperty(schedule, ProjectJcrUtils.STOP_RUNNING_AFTER, null), false));
            }
        }
        // Past schedules sort by stop date, or by start date when there is no stop date, latest
        // first. A schedule with neither date goes last.
        past.sort(Comparator.comparing(ProjectScheduleJcrUtils::latest, Comparator.nullsLast(Comparator.reverseOrder())));
        schedules.addAll(past);
        return schedules;
    }

    private static Calendar latest(final ProjectSchedule schedule) {
        return schedule.getStopRunningAfter() != null ? schedule.getStopRunningAfter() : schedule.getStartRunningFrom();
    }
}
