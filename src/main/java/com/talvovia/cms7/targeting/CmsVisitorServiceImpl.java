/*
 * Serves request visitors from the HTTP session and delegates everything else to the wrapped site
 * visitor service. On first use in a session it creates one visitor and stores it in that session,
 * and later calls in the same session return that same object. Lookups by id, listings, stored
 * visitor info and cookie deletion all go to the site service. Request-bound visitor info carries
 * the session visitor with an empty request log, or the MISSING marker when there is no session.
 */
package com.talvovia.cms7.targeting;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The visitor service of the CMS: the visitor of a CMS request is the user's {@link CmsVisitor},
 * kept with the HTTP session; site visitors are looked up in the site's visitor service.
 */
public class CmsVisitorServiceImpl implements VisitorService {

    /**
     * Session attribute key, the fully qualified name of CmsVisitor. Each session holds at most
     * one CMS visitor under it.
     */
    private static final String CMS_VISITOR = CmsVisitor.class.getName();

    private final VisitorService siteVisitorService;

    public CmsVisitorServiceImpl(final VisitorService siteVisitorService) {
        this.siteVisitorService = siteVisitorService;
    }

    @Override
    public Visitor getVisitor(final HttpServletRequest request, final HttpServletResponse response) {
        // A non-null response allows a session to be created. A null response only reuses an
        // existing session, and with no session there is no visitor. previewData in
        // TargetingServiceImpl passes null, so a preview never opens a session.
        final HttpSession session = request.getSession(response != null);
        if (session == null) {
            return null;
        }
        CmsVisitor visitor = (CmsVisitor) session.getAttribute(CMS_VISITOR);
        if (visitor == null) {
            // The visitor id is copied from the session id when the visitor is created.
            visitor = new CmsVisitorImpl(session.getId());
            session.setAttribute(CMS_VISITOR, visitor);
        }
        return visitor;
    }

    @Override
    public Iterable<Visitor> getLatestVisitors(final long from, final int maxResults) {
        return siteVisitorService.getLatestVisitors(from, maxResults);
    }

    @Override
    public Visitor getVisitor(final String visitorId) {
        return siteVisitorService.getVisitor(visitorId);
    }

    @Override
    public VisitorInfo getVisitorInfo(final HttpServletRequest request, final HttpServletResponse response) {
        final VisitorInfoImpl info = new VisitorInfoImpl();
        info.setVisitor(getVisitor(request, response));
        info.setRequestLogEntries(new ArrayList<>());
        // The info object is filled before the check, but it is returned only when a visitor was
        // found. Otherwise the shared MISSING instance is returned.
        return info.getVisitor() == null ? VisitorInfoImpl.MISSING : info;
    }

    @Override
    public VisitorInfo getVisitorInfo(final String visitorId) {
        return siteVisitorService.getVisitorInfo(visitorId);
    }

    @Override
    public void deleteVisitorCookie(final HttpServletRequest request, final HttpServletResponse response) {
        siteVisitorService.deleteVisitorCookie(request, response);
    }

    @Override
    public void deleteConsentCookie(final HttpServletRequest request, final HttpServletResponse response) {
        siteVisitorService.deleteConsentCookie(request, response);
    }
}
