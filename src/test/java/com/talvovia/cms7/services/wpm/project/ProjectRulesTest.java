/*
 * Tests project rules without a repository. They cover which actions and lifecycle transitions
 * ProjectStateUtil allows per state, and how ProjectActionFlagSetter combines state, the user's
 * permitted actions and preconditions into per-action flags with error codes. They also cover how
 * ProjectValidator checks names, descriptions and schedules. project builds a minimal project in a
 * given state, and at turns an Instant into a Calendar for the schedule fields.
 */
package com.talvovia.cms7.services.wpm.project;

import java.time.Instant;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectLifeCycleTransition;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectRulesTest {

    private static Project project(ProjectState state) {
        Project project = new Project();
        project.setId("p1");
        project.setName("Spring sale");
        project.setState(state);
        return project;
    }

    /**
     * Setting the epoch milliseconds keeps the exact instant, so the validators compare the same
     * moments the test computed.
     */
    private static Calendar at(Instant instant) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(instant.toEpochMilli());
        return calendar;
    }

    @Test
    void eachStateAllowsItsActionsAndTransitions() throws Exception {
        assertTrue(ProjectStateUtil.actionAllowed(ProjectState.UNAPPROVED, Action.requestReview));
        assertFalse(ProjectStateUtil.actionAllowed(ProjectState.UNAPPROVED, Action.startCampaign));
        assertTrue(ProjectStateUtil.actionAllowed(ProjectState.APPROVED, Action.startCampaign));
        assertTrue(ProjectStateUtil.actionAllowed(ProjectState.RUNNING, Action.stopCampaign));
        // A running project cannot get a scheduled start, although an approved one may start its
        // campaign.
        assertFalse(ProjectStateUtil.actionAllowed(ProjectState.RUNNING, Action.scheduleStartCampaign));
        assertFalse(ProjectStateUtil.actionAllowed(ProjectState.APPROVED, ChannelAction.deleteChannel));
        assertTrue(ProjectStateUtil.actionAllowed(ProjectState.IN_REVIEW, DocumentAction.approveDocument));
        assertEquals(ProjectState.APPROVED, ProjectStateUtil.getNextState(ProjectState.IN_REVIEW, ProjectLifeCycleTransition.FINALIZE_REVIEW));
        assertEquals(ProjectState.UNAPPROVED, ProjectStateUtil.getNextState(ProjectState.APPROVED, ProjectLifeCycleTransition.RESTART));
        // RUNNING allows exactly one transition, MERGE.
        assertEquals(Set.of(ProjectLifeCycleTransition.MERGE), ProjectStateUtil.getAllowedTransitions(ProjectState.RUNNING));
        // A transition the state does not allow throws a LifeCycleException with
        // TRANSITION_NOT_ALLOWED instead of returning a state.
        LifeCycleException refused = assertThrows(LifeCycleException.class,
                () -> ProjectStateUtil.getNextState(ProjectState.UNAPPROVED, ProjectLifeCycleTransition.FINALIZE_REVIEW));
        assertEquals(Set.of("TRANSITION_NOT_ALLOWED"), refused.getErrorCodes());
    }

    @Test
    void actionFlagsCombineStateUserRightsAndPreconditions() {
        // The user may perform every Action except deleteProject, which is why deleteProject is
        // later reported as not allowed for the unapproved project.
        ProjectActionFlagSetter setter = new ProjectActionFlagSetter(EnumSet.complementOf(EnumSet.of(Action.deleteProject)));
        ProjectInfo approved = new ProjectInfo(project(ProjectState.APPROVED), new ObjectMapper());
        setter.setActions(approved, false);
        Map<Action, ActionFlags> actions = approved.getActions();
        assertTrue(actions.get(Action.startCampaign).isEnabled());
        assertFalse(actions.get(Action.requestReview).isEnabled());
        assertEquals(Set.of("ACTION_NOT_ALLOWED_FOR_STATE"), actions.get(Action.requestReview).getErrorCodes());
        // The test project has no channels or documents, so reintegrateProject is refused by its
        // precondition rather than by its state.
        assertEquals(Set.of("CHANNELS_OR_DOCUMENTS_MISSING"), actions.get(Action.reintegrateProject).getErrorCodes());

        ProjectInfo unapproved = new ProjectInfo(project(ProjectState.UNAPPROVED), new ObjectMapper());
        setter.setActions(unapproved, false);
        assertFalse(unapproved.getActions().get(Action.deleteProject).isAllowed());
        assertTrue(unapproved.getActions().get(Action.saveProjectFields).isEnabled());

        // A scheduled start 60 seconds after a scheduled stop at now puts the start after the
        // stop. The flags are computed again on the same info, and startCampaign now carries
        // SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP.
        approved.setStartRunningAt(at(Instant.now().plusSeconds(60)));
        approved.setStopRunningAt(at(Instant.now()));
        setter.setActions(approved, false);
        assertEquals(Set.of("SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP"), approved.getActions().get(Action.startCampaign).getErrorCodes());

        // For the system master project no action is allowed, whatever the user's rights.
        ProjectInfo master = new ProjectInfo(SystemProjects.getMaster(), new ObjectMapper());
        setter.setActions(master, false);
        assertTrue(master.getActions().values().stream().noneMatch(ActionFlags::isAllowed));
    }

    @Test
    void projectsAreValidated() {
        // One fixed now is passed to every check, so the results do not depend on the clock moving
        // between calls.
        Instant now = Instant.now();
        // A name made only of a space counts as too short; 65-character names and 1025-character
        // descriptions are over their limits.
        assertEquals(Set.of("PROJECT_NAME_TOO_SHORT"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProjectName(" ")).getErrorCodes());
        assertEquals(Set.of("PROJECT_NAME_TOO_LONG"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProjectName("x".repeat(65))).getErrorCodes());
        assertEquals(Set.of("PROJECT_DESCRIPTION_TOO_LONG"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProjectDescription("x".repeat(1025))).getErrorCodes());

        Project scheduled = project(ProjectState.APPROVED);
        // An approved project's scheduled start 60 seconds in the past is refused, because a
        // scheduled start must be now or later.
        scheduled.setStartRunningFrom(at(now.minusSeconds(60)));
        assertEquals(Set.of("SCHEDULED_START_NOT_NOW_OR_FUTURE"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProject(scheduled, now)).getErrorCodes());
        // A start at now plus 120 seconds with a stop at now plus 60 seconds fails, because the
        // start must come before the stop.
        scheduled.setStartRunningFrom(at(now.plusSeconds(120)));
        scheduled.setStopRunningAfter(at(now.plusSeconds(60)));
        assertEquals(Set.of("SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProject(scheduled, now)).getErrorCodes());
        Project running = project(ProjectState.RUNNING);
        // For a running project the start has already happened, so a start 60 seconds ahead fails
        // with START_NOT_IN_PAST, and one 60 seconds back passes full validation.
        running.setStartRunningFrom(at(now.plusSeconds(60)));
        assertEquals(Set.of("START_NOT_IN_PAST"), assertThrows(WpmIllegalStateException.class,
                () -> ProjectValidator.validateProjectSchedule(running, now)).getErrorCodes());
        running.setStartRunningFrom(at(now.minusSeconds(60)));
        assertDoesNotThrow(running, now);
    }

    private static void assertDoesNotThrow(Project project, Instant now) {
        // The qualified name reaches JUnit's method, since this class's helper has the same name
        // and JUnit's is not statically imported.
        org.junit.jupiter.api.Assertions.assertDoesNotThrow(() -> ProjectValidator.validateProject(project, now));
    }
}
