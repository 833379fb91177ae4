/*
 * Tests two REST-layer rules. WpmExceptionHandlerImpl maps a failure during an action to a
 * Response whose Error entity holds error codes, a message and the action.
 * ProjectActionValidatorImpl refuses actions according to the project's ActionFlags. As checked
 * here, the handler maps a WpmWorkflowException by its cause. Classes in its status map get the
 * mapped status, while the others shown get 500. Refusals from the validator arrive as a
 * WpmWorkflowException wrapping a WpmIllegalStateException with the codes.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.Precondition;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.repository.wpm.project.ErrorCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProjectResourceRulesTest {

    @Test
    void exceptionsMapToStatusAndErrorCodes() {
        // Only these two exception classes map to 400; the other cases below end as 500.
        WpmExceptionHandlerImpl handler = new WpmExceptionHandlerImpl(Map.of(
                WpmIllegalStateException.class, Response.Status.BAD_REQUEST,
                LifeCycleException.class, Response.Status.BAD_REQUEST));

        Response notFound = handler.handle(Action.saveProjectFields,
                new WpmWorkflowException(new WpmIllegalStateException("gone", ErrorCode.PROJECT_NOT_FOUND)));
        assertEquals(400, notFound.getStatus());
        WpmExceptionHandlerImpl.Error error = (WpmExceptionHandlerImpl.Error) notFound.getEntity();
        assertEquals(Set.of("PROJECT_NOT_FOUND"), error.getCodes());
        assertEquals("gone", error.getMessage());
        assertEquals(Action.saveProjectFields, error.getAction());

        // ExternalProcessException is not in the map, so it gets 500, but it still keeps its own
        // EXTERNAL_PROCESS_FAILED code.
        Response external = handler.handle(Action.requestReview,
                new WpmWorkflowException(new ExternalProcessException("engine down")));
        assertEquals(500, external.getStatus());
        assertEquals(Set.of("EXTERNAL_PROCESS_FAILED"), ((WpmExceptionHandlerImpl.Error) external.getEntity()).getCodes());

        // An unwrapped exception of an unmapped class gets 500 and INTERNAL_SERVER_ERROR; with no
        // message of its own, the Error message is the exception's simple class name.
        Response other = handler.handle(Action.deleteProject, new IllegalStateException());
        assertEquals(500, other.getStatus());
        WpmExceptionHandlerImpl.Error otherError = (WpmExceptionHandlerImpl.Error) other.getEntity();
        assertEquals(Set.of("INTERNAL_SERVER_ERROR"), otherError.getCodes());
        assertEquals("IllegalStateException", otherError.getMessage());
    }

    @Test
    void actionsAreValidatedAgainstTheirFlags() {
        ProjectActionValidatorImpl validator = new ProjectActionValidatorImpl();
        Project project = new Project();
        project.setId("p1");
        project.setState(ProjectState.UNAPPROVED);
        ProjectInfo projectInfo = new ProjectInfo(project, new ObjectMapper());

        // allowed is permitted with no preconditions, refused keeps the defaults of a new
        // ActionFlags, and blocked is permitted but has the CHANNELS_PRESENT precondition unmet.
        ActionFlags allowed = new ActionFlags();
        allowed.setAllowed(true);
        ActionFlags refused = new ActionFlags();
        ActionFlags blocked = new ActionFlags();
        blocked.setAllowed(true);
        blocked.getPreconditions().put(Precondition.CHANNELS_PRESENT, false);
        // addChannel is left out of the map on purpose, to show how an action with no flags is
        // treated.
        projectInfo.setActions(Map.of(Action.saveProjectFields, allowed, Action.deleteProject, refused, Action.updateProject, blocked));

        validator.validateAction(projectInfo, Action.saveProjectFields);
        assertEquals(Set.of("ACTION_NOT_ALLOWED"), codes(() -> validator.validateAction(projectInfo, Action.deleteProject)));
        // The unmet CHANNELS_PRESENT precondition is reported as CHANNELS_MISSING rather than as a
        // refused action.
        assertEquals(Set.of("CHANNELS_MISSING"), codes(() -> validator.validateAction(projectInfo, Action.updateProject)));
        // An action missing from the flags still fails, but with no cause and therefore no error
        // codes, unlike the refusals above.
        WpmWorkflowException unsupported = assertThrows(WpmWorkflowException.class, () -> validator.validateAction(projectInfo, Action.addChannel));
        assertEquals(null, unsupported.getCause());
        // A document action on a project with no flags for that document is refused with
        // ACTION_NOT_ALLOWED.
        assertEquals(Set.of("ACTION_NOT_ALLOWED"), codes(() -> validator.validateDocumentAction(projectInfo, "doc", DocumentAction.approveDocument)));
    }

    /**
     * Unwraps the error codes of a refusal; the cast fails the test if the cause is not a
     * WpmIllegalStateException.
     */
    private static Set<String> codes(Runnable call) {
        WpmWorkflowException e = assertThrows(WpmWorkflowException.class, call::run);
        return ((WpmIllegalStateException) e.getCause()).getErrorCodes();
    }
}
