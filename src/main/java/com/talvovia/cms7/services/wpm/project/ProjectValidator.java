/*
 * Checks a project's name, description and running schedule against fixed limits, and throws a
 * WpmIllegalStateException carrying an ErrorCode at the first failure. validateProject runs the
 * name, description and schedule checks in that order, while validateProjectDescriptiveFields
 * skips the schedule. The caller supplies the current instant, so schedule checks do not read the
 * clock themselves.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.time.Instant;
import java.util.Calendar;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

final class ProjectValidator {

    private ProjectValidator() {
    }

    public static void validateProject(final Project project, final Instant now) throws WpmIllegalStateException {
        validateProjectName(project.getName());
        validateProjectDescription(project.getDescription());
        validateProjectSchedule(project, now);
    }

    public static void validateProjectDescriptiveFields(final Project project) throws WpmIllegalStateException {
        validateProjectName(project.getName());
        validateProjectDescription(project.getDescription());
    }

    /**
     * Null, empty or whitespace-only names fail as too short; a name of exactly 64 characters
     * passes and one of 65 fails as too long.
     */
    public static void validateProjectName(final String projectName) throws WpmIllegalStateException {
        if (StringUtils.isBlank(projectName) || projectName.length() < 1) {
            final String message = String.format("Length of project name must be greater than or equal to %d", 1);
            throw new WpmIllegalStateException(message, ErrorCode.PROJECT_NAME_TOO_SHORT);
        }
        if (projectName.length() > 64) {
            final String message = String.format("Length of project name must be less than or equal to %d", 64);
            throw new WpmIllegalStateException(message, ErrorCode.PROJECT_NAME_TOO_LONG);
        }
    }


    /**
     * A null description is accepted; otherwise up to 1024 characters pass.
     */
    public static void validateProjectDescription(final String description) throws WpmIllegalStateException {
        if (description != null && description.length() > 1024) {
            final String message = String.format("Length of description must be less than or equal to %d", 1024);
            throw new WpmIllegalStateException(message, ErrorCode.PROJECT_DESCRIPTION_TOO_LONG);
        }
    }

    public static void validateProjectSchedule(final Project project, final Instant now) throws WpmRunningIntervalException {
        // A missing start becomes Instant.MAX here in every state, so with no start but a stop
        // date the final ordering check throws, while with neither date both are MAX and it
        // passes.
        final Instant scheduledStart = Optional.ofNullable(project.getStartRunningFrom()).map(Calendar::toInstant).orElse(Instant.MAX);
        if (ProjectState.RUNNING.equals(project.getState())) {
            // For a running project a missing start counts as Instant.MIN and passes; a start
            // equal to now also passes because isAfter is strict.
            final Instant start = Optional.ofNullable(project.getStartRunningFrom()).map(Calendar::toInstant).orElse(Instant.MIN);
            if (start.isAfter(now)) {
                throw new WpmRunningIntervalException(now, start, "now", "start running from", ErrorCode.START_NOT_IN_PAST);
            }
        } else {
            // Only strictly earlier starts fail, so a project that is not running may be scheduled
            // to start exactly at now.
            if (scheduledStart.isBefore(now)) {
                throw new WpmRunningIntervalException(scheduledStart, now, "Scheduled start running from", "now",
                        ErrorCode.SCHEDULED_START_NOT_NOW_OR_FUTURE);
            }
        }
        final Instant scheduledStop = Optional.ofNullable(project.getStopRunningAfter()).map(Calendar::toInstant).orElse(Instant.MAX);
        if (scheduledStop.isBefore(now)) {
            throw new WpmRunningIntervalException(scheduledStop, now, "Scheduled stop running from", "now",
                    ErrorCode.SCHEDULED_STOP_NOT_NOW_OR_FUTURE);
        }
        // A start equal to the stop passes; only a start strictly after the stop throws.
        if (scheduledStart.isAfter(scheduledStop)) {
            throw new WpmRunningIntervalException(scheduledStop, scheduledStart, "Scheduled stop running from", "Scheduled start running at",
                    ErrorCode.SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP);
        }
    }

}
