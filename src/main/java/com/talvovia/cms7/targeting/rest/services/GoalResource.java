/*
 * Serves JSON CRUD endpoints for goals under /goals, delegating storage to GoalService. Read
 * endpoints return data directly, and write endpoints use the session from the HST request
 * context. create and update commit with session.save, while delete uses
 * HstConfigurationUtils.persistChanges. Each handler maps known goal exceptions to an HTTP status
 * and an ErrorStatus, logs once after its catches, and builds the error response through
 * createErrorResponse.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNotFoundException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.ErrorStatus;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalReadOnlyException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalValidationException;
import com.talvovia.cms7.targeting.experiments.service.GoalService;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstConfigurationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class to handle the goals.
 */
@Path("/goals")
@Produces(MediaType.APPLICATION_JSON)
public class GoalResource {

    private static final Logger log = LoggerFactory.getLogger(GoalResource.class);

    /**
     * Set through setGoalService before any endpoint is used, because every handler calls it
     * without a null check.
     */
    private GoalService goalService;

    public void setGoalService(GoalService goalService) {
        this.goalService = goalService;
    }

    @GET
    @Path("/")
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:goals")
    public Response getGoals() {
        try {
            // The service's list is returned unchanged with a 200.
            final List<Goal> allGoals = goalService.getGoals();
            return Response.status(Response.Status.OK).entity(allGoals).build();
        } catch (RepositoryException ex) {
            // The stack trace is logged only at debug level, and otherwise only the message is
            // logged.
            if (log.isDebugEnabled()) {
                log.warn("Cannot retrieve goals", ex);
            } else {
                log.warn("Cannot retrieve goals: {}", ex.getMessage());
            }
            return createErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, ErrorStatus.unknown(ex.getMessage()));
        }
    }

    @GET
    @Path("/{id}")
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:goals")
    public Response getGoal(@PathParam("id") String id) {
        // Every catch assigns all three locals and a successful call returns inside the try, so
        // the code after it runs only on failure.
        Exception ex;
        Response.Status httpStatusCode;
        ErrorStatus errorStatus;

        try {
            return Response.status(Response.Status.OK).entity(goalService.getGoal(id)).build();
        } catch (GoalNotFoundException gnfe) {
            ex = gnfe;
            errorStatus = gnfe.getErrorStatus();
            httpStatusCode = Response.Status.NOT_FOUND;
        } catch (RepositoryException e) {
            ex = e;
            // Other repository failures are reduced to a generic unknown ErrorStatus built from
            // the exception message, with a 500.
            errorStatus = ErrorStatus.unknown(e.getMessage());
            httpStatusCode = Response.Status.INTERNAL_SERVER_ERROR;
        }
        if (log.isDebugEnabled()) {
            log.warn("Cannot retrieve a goal with id=" + id, ex);
        } else {
            log.warn("Cannot retrieve a goal with id={}: {}", id, ex.getMessage());
        }
        return createErrorResponse(httpStatusCode, errorStatus);
    }


    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:goals")
    public Response createGoal(Goal goal) {
        Exception ex;
        Response.Status httpStatusCode;
        ErrorStatus errorStatus;
        try {
            final Session session = RequestContextProvider.get().getSession();
            // The goal returned by the service, not the request body, is sent back with 201 and
            // used for the logged id.
            final Goal persistedGoal = goalService.createGoal(goal, session);
            // Nothing is committed until save succeeds, and a failing save is a
            // RepositoryException and returns a 500.
            session.save();

            log.debug("Created a goal with Id: {}", persistedGoal.getId());
            return Response.status(Response.Status.CREATED).entity(persistedGoal).build();
        } catch (GoalValidationException gve) {
            ex = gve;
            errorStatus = gve.getErrorStatus();
            httpStatusCode = Response.Status.BAD_REQUEST;
        } catch (RepositoryException | GoalException e) {
            ex = e;
            errorStatus = ErrorStatus.unknown(e.getMessage());
            httpStatusCode = Response.Status.INTERNAL_SERVER_ERROR;
        }
        if (log.isDebugEnabled()) {
            log.warn("Cannot create new goal", ex);
        } else {
            log.warn("Cannot create new goal: {}", ex.getMessage());
        }
        return createErrorResponse(httpStatusCode, errorStatus);
    }


    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:goals")
    public Response updateGoal(@PathParam("id") String id, Goal goal) {
        // An empty or null path id is rejected before the body is touched.
        if (StringUtils.isEmpty(id)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Required goal identifier").build();
        }
        // The path id replaces any id in the body, so PUT /goals/g1 with body id "g2" updates g1.
        goal.setId(id);
        Exception ex;
        Response.Status httpStatusCode;
        ErrorStatus errorStatus;
        try {
            final Session session = RequestContextProvider.get().getSession();
            final Goal persistedGoal = goalService.updateGoal(goal, session);
            session.save();

            log.debug("Updated a goal with Id: {}", persistedGoal.getId());
            return Response.status(Response.Status.OK).entity(persistedGoal).build();
        } catch (GoalNotFoundException gnfe) {
            ex = gnfe;
            httpStatusCode = Response.Status.NOT_FOUND;
            errorStatus = gnfe.getErrorStatus();
        } catch (GoalValidationException gve) {
            ex = gve;
            httpStatusCode = Response.Status.BAD_REQUEST;
            errorStatus = gve.getErrorStatus();
        } catch (RepositoryException | GoalException e) {
            ex = e;
            httpStatusCode = Response.Status.INTERNAL_SERVER_ERROR;
            errorStatus = ErrorStatus.unknown(e.getMessage());
        }
        if (log.isDebugEnabled()) {
            log.warn("Cannot update goal", ex);
        } else {
            log.warn("Cannot update goal: {}", ex.getMessage());
        }
        return createErrorResponse(httpStatusCode, errorStatus);
    }

    @DELETE
    @Path("/{id}")
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:goals")
    public Response deleteGoal(@PathParam("id") String id) {
        // Empty or null ids are rejected with a plain-text 400 rather than an ErrorStatus body.
        if (StringUtils.isEmpty(id)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Required goal identifier").build();
        }
        Exception ex;
        Response.Status httpStatusCode;
        ErrorStatus errorStatus;
        try {
            final Session session = RequestContextProvider.get().getSession();
            goalService.deleteGoal(id, session);
            HstConfigurationUtils.persistChanges(session);
            // A successful delete returns 204 with no body.
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (GoalNotFoundException gnfe) {
            ex = gnfe;
            httpStatusCode = Response.Status.NOT_FOUND;
            errorStatus = gnfe.getErrorStatus();
        } catch (GoalReadOnlyException gre) {
            ex = gre;
            httpStatusCode = Response.Status.BAD_REQUEST;
            errorStatus = gre.getErrorStatus();
        } catch (RepositoryException | GoalException e) {
            ex = e;
            httpStatusCode = Response.Status.INTERNAL_SERVER_ERROR;
            errorStatus = ErrorStatus.unknown(e.getMessage());
        }
        if (log.isDebugEnabled()) {
            log.warn("Cannot delete goal", ex);
        } else {
            log.warn("Cannot delete goal: {}", ex.getMessage());
        }
        return createErrorResponse(httpStatusCode, errorStatus);
    }

    //HELPERS

    private Response createErrorResponse(Response.Status statusCode, ErrorStatus status) {
        // The ErrorStatus becomes the response body, serialised as JSON by the class-level
        // @Produces.
        return Response.status(statusCode).entity(status).build();
    }

}
