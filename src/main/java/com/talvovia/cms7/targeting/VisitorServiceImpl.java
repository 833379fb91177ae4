/*
 * Finds or makes the visitor for a request or an id, decides whether a request starts a new visit,
 * and sets or expires the visitor and consent cookies. A request is matched to a visitor through
 * the visitor cookie. Without that cookie, a visitor with a random id is made only when a response
 * is given and the tracking policy allows it, and the new cookie goes on that response. Every path
 * builds its visitor through createVisitor, which keeps or replaces the stored visit id.
 * VisitorInfo wraps a visitor with at most 100 of its latest log entries.
 */
package com.talvovia.cms7.targeting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.DataStoreService;

/**
 * Visitors identified by the visitor cookie and kept in the visitor store. A request after more
 * than the configured idle minutes since the visitor's last request starts a new visit.
 */
public class VisitorServiceImpl implements VisitorService {

    /**
     * Upper bound on the log entries put into each VisitorInfo.
     */
    private static final int MAX_LOG_ENTRIES = 100;

    private final ConfigurationService configurationService;
    private final DataStoreService dataStoreService;
    private final TrackingPolicy trackingPolicy;

    public VisitorServiceImpl(final ConfigurationService configurationService, final DataStoreService dataStoreService) {
        this.configurationService = configurationService;
        this.dataStoreService = dataStoreService;
        // The policy is built over the same configuration service, so tracking decisions read the
        // same configuration as the cookie settings.
        this.trackingPolicy = new ConsentCookieTrackingPolicy(configurationService);
    }

    @Override
    public Iterable<Visitor> getLatestVisitors(final long from, final int maxResults) {
        final List<Visitor> visitors = new ArrayList<>();
        dataStoreService.getVisitorStore().retrieveLatestVisitors(from, maxResults)
                .forEach((id, data) -> visitors.add(createVisitor(id, data, data.getLastAccessTime())));
        return visitors;
    }

    /**
     * The stored visitor with its last action time, or a new one with that id that is not stored.
     */
    @Override
    public Visitor getVisitor(final String visitorId) {
        final VisitorData stored = dataStoreService.getVisitorStore().retrieveVisitorData(visitorId);
        // For a stored visitor, now is the stored access time, so as above the visit is new only
        // when no latest visit id is stored.
        return createVisitor(visitorId, stored, stored == null ? System.currentTimeMillis() : stored.getLastAccessTime());
    }

    /**
     * The visitor of the id, new when the store does not hold it.
     */
    private Visitor getOrCreateVisitor(final String visitorId) {
        // Uses the current time, so the gap since the stored last access decides whether the visit
        // is new; the visitor returned is not saved here.
        return createVisitor(visitorId, dataStoreService.getVisitorStore().retrieveVisitorData(visitorId), System.currentTimeMillis());
    }

    private Visitor createVisitor(final String visitorId, final VisitorData stored, final long now) {
        // An id the store does not hold gives a new visitor on a new visit, with a fresh visit id
        // and an empty data map.
        if (stored == null) {
            final VisitorData data = new VisitorData();
            data.setData(new LinkedHashMap<>());
            return new VisitorImpl(visitorId, newId(), true, true, now, data, dataStoreService.getVisitorStore(),
                    dataStoreService.getRequestLogStore());
        }
        // Gives the visitor a map even when the stored data has none; this changes the stored
        // object that was read.
        if (stored.getData() == null) {
            stored.setData(new LinkedHashMap<>());
        }
        final double idleMinutes = configurationService.getConfiguration().getNewVisitIdleMinutes();
        // With 30 idle minutes the limit is 30 × 60000 = 1,800,000 ms; a last access at 1,000,000
        // and now at 2,900,000 gives a gap of 1,900,000, which starts a new visit, while a gap of
        // exactly 1,800,000 keeps the current one.
        final boolean newVisit = stored.getLatestVisitId() == null || now - stored.getLastAccessTime() > idleMinutes * 60000;
        return new VisitorImpl(visitorId, newVisit ? newId() : stored.getLatestVisitId(), false, newVisit, now, stored,
                dataStoreService.getVisitorStore(), dataStoreService.getRequestLogStore());
    }

    @Override
    public Visitor getVisitor(final HttpServletRequest request, final HttpServletResponse response) {
        final Configuration configuration = configurationService.getConfiguration(request);
        final String visitorId = getCookieValue(request, configuration.getVisitorCookieName());
        if (visitorId != null) {
            // A cookie that is present is honoured without asking the tracking policy, and an id
            // the store lacks yields a new visitor under that id with no new cookie set.
            return getOrCreateVisitor(visitorId);
        }
        // With no response the cookie could not be set, so no visitor is made and null is
        // returned.
        if (response == null || !trackingPolicy.trackingAllowed(request)) {
            return null;
        }
        final Visitor visitor = getOrCreateVisitor(newId());
        final Cookie cookie = new Cookie(configuration.getVisitorCookieName(), visitor.getId());
        cookie.setMaxAge(configuration.getVisitorCookieMaxAge());
        cookie.setHttpOnly(configuration.isCookiesHttpOnly());
        cookie.setSecure(configuration.isCookiesSecure());
        // Path "/" sends the cookie with every path on the site; expireCookie uses the same path.
        cookie.setPath("/");
        response.addCookie(cookie);
        return visitor;
    }

    @Override
    public VisitorInfo getVisitorInfo(final HttpServletRequest request, final HttpServletResponse response) {
        return info(getVisitor(request, response));
    }

    @Override
    public VisitorInfo getVisitorInfo(final String visitorId) {
        return info(getVisitor(visitorId));
    }

    private static VisitorInfo info(final Visitor visitor) {
        if (visitor == null) {
            // A null visitor, as when tracking is not allowed, maps to the shared MISSING info.
            return VisitorInfoImpl.MISSING;
        }
        final VisitorInfoImpl info = new VisitorInfoImpl();
        info.setVisitor(visitor);
        final List<RequestLogEntry> entries = new ArrayList<>();
        // Takes up to MAX_LOG_ENTRIES entries made at or before the current time.
        visitor.getRequestLogEntries(System.currentTimeMillis(), MAX_LOG_ENTRIES).forEach(entries::add);
        info.setRequestLogEntries(entries);
        return info;
    }

    @Override
    public void deleteVisitorCookie(final HttpServletRequest request, final HttpServletResponse response) {
        expireCookie(response, configurationService.getConfiguration(request).getVisitorCookieName());
    }

    @Override
    public void deleteConsentCookie(final HttpServletRequest request, final HttpServletResponse response) {
        final String name = configurationService.getConfiguration(request).getTrackingConfiguration().getCookieName();
        // No consent cookie name in the configuration means there is no cookie to expire.
        if (name != null) {
            expireCookie(response, name);
        }
    }

    private static void expireCookie(final HttpServletResponse response, final String name) {
        final Cookie cookie = new Cookie(name, "");
        // A cookie with the same name and path, an empty value and max age 0 tells the browser to
        // drop the stored one.
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    static String getCookieValue(final HttpServletRequest request, final String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // The first matching cookie with a non-empty value wins, so empty cookies such as
                // those expireCookie writes are skipped.
                if (cookie.getName().equals(name) && !cookie.getValue().isEmpty()) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static String newId() {
        // A random UUID without its dashes, 32 hex characters, used for visitor ids and visit ids
        // alike.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
