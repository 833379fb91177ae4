// Stand-in for the host's delivery-tier request context: what is known about the site request being served.
package org.hippoecm.hst.core.request;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.configuration.hosting.VirtualHost;
import org.hippoecm.hst.content.beans.standard.HippoBean;

/**
 * In the HST this is an interface, and setters such as setResolvedMount belong to
 * HstMutableRequestContext; here one plain class holds them all.
 */
public class HstRequestContext {

    private final Map<String, Object> attributes = new HashMap<>();
    private HttpServletRequest servletRequest;
    private ServletContext servletContext;
    private Session session;
    private ResolvedMount resolvedMount;
    private ResolvedSiteMapItem resolvedSiteMapItem;
    private HippoBean contentBean;

    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    public void setAttribute(final String name, final Object value) {
        attributes.put(name, value);
    }

    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(final HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Unlike the HST's getSession, which declares RepositoryException, this only returns the
     * stored session, or null if none was set.
     */
    public Session getSession() {
        return session;
    }

    public void setSession(final Session session) {
        this.session = session;
    }

    public ResolvedMount getResolvedMount() {
        return resolvedMount;
    }

    public void setResolvedMount(final ResolvedMount resolvedMount) {
        this.resolvedMount = resolvedMount;
    }

    public VirtualHost getVirtualHost() {
        return resolvedMount == null ? null : resolvedMount.getMount().getVirtualHost();
    }

    public ResolvedSiteMapItem getResolvedSiteMapItem() {
        return resolvedSiteMapItem;
    }

    public void setResolvedSiteMapItem(final ResolvedSiteMapItem resolvedSiteMapItem) {
        this.resolvedSiteMapItem = resolvedSiteMapItem;
    }

    public HippoBean getContentBean() {
        return contentBean;
    }

    public void setContentBean(final HippoBean contentBean) {
        this.contentBean = contentBean;
    }
}
