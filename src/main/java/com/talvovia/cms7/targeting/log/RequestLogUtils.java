/*
 * Builds a request log entry from the current servlet request, combining the visitor and visit ids
 * passed in with the mount identifier and page id from the HST request context, the external URL,
 * path info, Referer and User-Agent headers, the current time and the query string. The query
 * string is capped at 2048 characters. When no HST request context is bound, the mount and page
 * ids fall back to "unknown".
 */
package com.talvovia.cms7.targeting.log;

import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;

import java.util.Date;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedSiteMapItem;
import org.hippoecm.hst.util.HstRequestUtils;

public class RequestLogUtils {

    /**
     * Longer query strings keep only their first 2048 characters; a null or shorter string is
     * stored as it is.
     */
    private static final int MAX_LENGTH_QUERY_STRING = 2048;

    private RequestLogUtils() {}

    public static RequestLogEntryImpl createRequestLogEntry(final String visitorId, final String visitId, boolean newVisit, final HttpServletRequest request) {
        String mountId = getMountId(request);
        String pageId = getPageId(request);
        String pageUrl = HstRequestUtils.getExternalRequestUrl(request, false);
        String pathInfo = request.getPathInfo();
        String referrer = request.getHeader("Referer");
        String userAgent = request.getHeader("User-Agent");
        Date timestamp = new Date();
        String pageUrlQueryString = request.getQueryString();
        if (pageUrlQueryString != null && pageUrlQueryString.length() > MAX_LENGTH_QUERY_STRING) {
            // truncate raw query string
            pageUrlQueryString = pageUrlQueryString.substring(0, MAX_LENGTH_QUERY_STRING);
        }

        // The two nulls and the false flag are the same for every entry built here.
        return new RequestLogEntryImpl(
                visitorId, visitId, newVisit, mountId, pageId,
                pageUrl, pathInfo, referrer, userAgent,
                timestamp, null, null, false, pageUrlQueryString);
    }

    private static String getMountId(final HttpServletRequest request) {
        final HstRequestContext hstRequestContext = HstRequestUtils.getHstRequestContext(request);
        return hstRequestContext != null ? hstRequestContext.getResolvedMount().getMount().getIdentifier() : "unknown";
    }

    private static String getPageId(final HttpServletRequest request) {
        // Any null along the chain (context, resolved sitemap item, sitemap item, component
        // configuration id) ends in "unknown".
        return Optional.ofNullable(HstRequestUtils.getHstRequestContext(request))
                .map(HstRequestContext::getResolvedSiteMapItem)
                .map(ResolvedSiteMapItem::getHstSiteMapItem)
                .map(HstSiteMapItem::getComponentConfigurationId)
                .map(RequestLogUtils::extractPageId)
                .orElse("unknown");
    }

    /**
     * getPageId uses this as its last mapping step, so a change here alters every logged page id.
     */
    public static String extractPageId(final String id) {
        // the complete id is used as page id
        return id;
    }

}
