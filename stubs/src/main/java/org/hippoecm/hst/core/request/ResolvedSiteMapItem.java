// Stand-in for the host's site-map item that a site request resolved to.
package org.hippoecm.hst.core.request;

import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;

public class ResolvedSiteMapItem {

    private final HstSiteMapItem hstSiteMapItem;

    public ResolvedSiteMapItem(final HstSiteMapItem hstSiteMapItem) {
        this.hstSiteMapItem = hstSiteMapItem;
    }

    public HstSiteMapItem getHstSiteMapItem() {
        return hstSiteMapItem;
    }
}
