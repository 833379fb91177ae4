// Stand-in for the host's access to the request context of the site request that the current thread serves.
package org.hippoecm.hst.container;

import org.hippoecm.hst.core.request.HstRequestContext;

public final class RequestContextProvider {

    private static final ThreadLocal<HstRequestContext> CURRENT = new ThreadLocal<>();

    private RequestContextProvider() {
    }

    public static HstRequestContext get() {
        return CURRENT.get();
    }

    public static void set(final HstRequestContext requestContext) {
        if (requestContext == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(requestContext);
        }
    }
}
