// Stand-in for the host's CMS session context: attributes the CMS keeps for a user's HTTP session.
package org.talvovia.cms7.services.cmscontext;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public final class CmsSessionContext {

    private static final String ATTRIBUTE = CmsSessionContext.class.getName();

    private final Map<String, Serializable> contextPayload = new ConcurrentHashMap<>();

    private CmsSessionContext() {
    }

    /**
     * The context of the HTTP session, created with it.
     */
    public static synchronized CmsSessionContext getContext(final HttpSession session) {
        CmsSessionContext context = (CmsSessionContext) session.getAttribute(ATTRIBUTE);
        if (context == null) {
            context = new CmsSessionContext();
            session.setAttribute(ATTRIBUTE, context);
        }
        return context;
    }

    public Map<String, Serializable> getContextPayload() {
        return contextPayload;
    }
}
