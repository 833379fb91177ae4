// Stand-in for the host's delivery-tier request context: what is known about the site request being served.
package org.hippoecm.hst.core.request;

public interface HstRequestContext {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
