// Stand-in for the host CMS's document editor: the workflow actions an editor performs on a document, as REST calls;
// a document is addressed by its handle's identifier or path.
package standin;

import java.io.Serializable;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.WorkflowUtils;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class DocumentWorkflowResource {

    private final RequestSessions requestSessions;

    public DocumentWorkflowResource(final RequestSessions requestSessions) {
        this.requestSessions = requestSessions;
    }

    @GET
    @Path("/{handle: .+}/hints")
    public Response hints(@Context final HttpServletRequest request, @PathParam("handle") final String handleId,
                          @QueryParam("branchId") final String branchId) throws Exception {
        return Response.ok(workflow(request, handleId).hints(branchId == null ? "master" : branchId)).build();
    }

    /**
     * Performs the action, for the branch when given; the text body, if any, is the reason of a rejection.
     */
    @POST
    @Path("/{handle: .+}/{action}")
    public Response trigger(@Context final HttpServletRequest request, @PathParam("handle") final String handleId,
                            @PathParam("action") final String action, @QueryParam("branchId") final String branchId,
                            final String reason) throws RepositoryException {
        final DocumentWorkflowAction workflowAction = new DocumentWorkflowAction(action);
        if (branchId != null) {
            workflowAction.addEventPayload(DocumentWorkflowAction.DocumentPayloadKey.BRANCH_ID.getKey(), branchId);
        }
        if (reason != null && !reason.isEmpty()) {
            workflowAction.addEventPayload(DocumentWorkflowAction.DocumentPayloadKey.REASON.getKey(), reason);
        }
        try {
            workflow(request, handleId).triggerAction(workflowAction);
            return Response.ok(Map.of("action", action, "done", true)).build();
        } catch (WorkflowException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.<String, Serializable>of("action", action,
                    "message", String.valueOf(e.getMessage()))).build();
        }
    }

    private DocumentWorkflow workflow(final HttpServletRequest request, final String handleId) throws RepositoryException {
        final Session session = requestSessions.getJcrSession(request);
        final Node handle = session.nodeExists("/" + handleId) ? session.getNode("/" + handleId) : session.getNodeByIdentifier(handleId);
        return WorkflowUtils.getWorkflow(handle, "default", DocumentWorkflow.class)
                .orElseThrow(() -> new RepositoryException("No document workflow for " + handleId));
    }
}
