/*
 * Checks that RequestLogUtils builds a request log entry from a servlet request. Mount and page
 * ids come from the HstRequestContext stored as a request attribute under its class name. Path
 * info, Referer and User-Agent are copied, and the query string is capped in length. A request
 * without that attribute gets "unknown" for both ids.
 */
package com.talvovia.cms7.targeting.log;

import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.core.request.ResolvedSiteMapItem;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestLogUtilsTest {

    @Test
    void entryDescribesTheSiteRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/site/news");
        request.setPathInfo("/news");
        // A 3000-character query string, longer than the 2048 characters the entry keeps.
        request.setQueryString("x".repeat(3000));
        request.addHeader("Referer", "https://example.com/");
        request.addHeader("User-Agent", "Browser");
        Mount mount = new Mount();
        mount.setIdentifier("mount-1");
        HstSiteMapItem item = new HstSiteMapItem("news");
        item.setComponentConfigurationId("hst:pages/news");
        HstRequestContext context = new HstRequestContext();
        context.setResolvedMount(new ResolvedMount(mount));
        context.setResolvedSiteMapItem(new ResolvedSiteMapItem(item));
        // The attribute key is the fully qualified HstRequestContext class name; this is how the
        // context is found.
        request.setAttribute(HstRequestContext.class.getName(), context);

        RequestLogEntryImpl entry = RequestLogUtils.createRequestLogEntry("visitor", "visit", true, request);
        assertEquals("mount-1", entry.getMountId());
        assertEquals("hst:pages/news", entry.getPageId());
        assertEquals("/news", entry.getPathInfo());
        assertEquals("https://example.com/", entry.getReferer());
        assertEquals("Browser", entry.getUserAgent());
        assertEquals(2048, entry.getPageUrlQueryString().length());
        // The page URL is the request URI followed by "?" and the query string.
        assertTrue(entry.getPageUrl().startsWith("/site/news?xxx"));
        assertTrue(entry.isNewVisit());

        // A bare request carries no HST context, so the ids fall back to "unknown".
        RequestLogEntryImpl outside = RequestLogUtils.createRequestLogEntry("visitor", "visit", false, new MockHttpServletRequest());
        assertEquals("unknown", outside.getMountId());
        assertEquals("unknown", outside.getPageId());
    }
}
