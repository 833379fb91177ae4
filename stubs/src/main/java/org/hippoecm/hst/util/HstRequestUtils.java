// Stand-in for the host's servlet request helpers of the delivery tier.
package org.hippoecm.hst.util;

import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.core.request.HstRequestContext;

public final class HstRequestUtils {

    private HstRequestUtils() {
    }

    /**
     * The request context that the site placed on the request, or null outside a site request.
     */
    public static HstRequestContext getHstRequestContext(final HttpServletRequest request) {
        return (HstRequestContext) request.getAttribute(HstRequestContext.class.getName());
    }

    /**
     * The URL the client asked for, taking a proxy's X-Forwarded-Host and X-Forwarded-Proto into account.
     */
    public static String getExternalRequestUrl(final HttpServletRequest request, final boolean fullyQualified) {
        final StringBuilder url = new StringBuilder();
        if (fullyQualified) {
            final String host = firstValue(request.getHeader("X-Forwarded-Host"));
            final String scheme = firstValue(request.getHeader("X-Forwarded-Proto"));
            url.append(scheme != null ? scheme : request.getScheme()).append("://");
            if (host != null) {
                url.append(host);
            } else {
                url.append(request.getServerName());
                final int port = request.getServerPort();
                if (port > 0 && port != 80 && port != 443) {
                    url.append(':').append(port);
                }
            }
        }
        url.append(request.getRequestURI());
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        return url.toString();
    }

    /**
     * The client's address: the first address of X-Forwarded-For, else the remote address.
     */
    public static String getFarthestRemoteAddr(final HttpServletRequest request) {
        final String forwarded = firstValue(request.getHeader("X-Forwarded-For"));
        return forwarded != null ? forwarded : request.getRemoteAddr();
    }

    private static String firstValue(final String header) {
        if (header == null || header.isBlank()) {
            return null;
        }
        return header.split(",")[0].trim();
    }
}
