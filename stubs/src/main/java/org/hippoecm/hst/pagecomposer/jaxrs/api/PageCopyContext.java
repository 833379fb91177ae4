// Stand-in for the host's description of a page copy: the request and the mount the page is copied to.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.core.request.HstRequestContext;

public class PageCopyContext {

    private final HstRequestContext requestContext;
    private final Mount targetMount;

    public PageCopyContext(final HstRequestContext requestContext, final Mount targetMount) {
        this.requestContext = requestContext;
        this.targetMount = targetMount;
    }

    public HstRequestContext getRequestContext() {
        return requestContext;
    }

    public Mount getTargetMount() {
        return targetMount;
    }
}
