// Stand-in for the host's base of page-editor REST resources: the reply envelope and the request's context.
package org.hippoecm.hst.pagecomposer.jaxrs.services;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class AbstractConfigResource {

    private static final ThreadLocal<PageComposerContextService> CONTEXT = new ThreadLocal<>();

    /**
     * Set by the host for the request the current thread serves.
     */
    public static void setPageComposerContextService(final PageComposerContextService contextService) {
        CONTEXT.set(contextService);
    }

    protected PageComposerContextService getPageComposerContextService() {
        return CONTEXT.get();
    }

    protected Response ok(final String message, final Object data) {
        return Response.ok(envelope(true, message, data), MediaType.APPLICATION_JSON).build();
    }

    protected Response error(final String message, final RepositoryException e) {
        return Response.serverError().type(MediaType.APPLICATION_JSON)
                .entity(envelope(false, message + ": " + e.getMessage(), null)).build();
    }

    private static Map<String, Object> envelope(final boolean success, final String message, final Object data) {
        final Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("success", success);
        envelope.put("message", message);
        envelope.put("data", data);
        return envelope;
    }
}
