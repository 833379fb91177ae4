// Stand-in for the host's site map: the top-level site-map items of a site.
package org.hippoecm.hst.configuration.sitemap;

import java.util.ArrayList;
import java.util.List;

public class HstSiteMap {

    private final List<HstSiteMapItem> siteMapItems = new ArrayList<>();

    public List<HstSiteMapItem> getSiteMapItems() {
        return siteMapItems;
    }

    public HstSiteMapItem getSiteMapItem(final String value) {
        return siteMapItems.stream().filter(item -> item.getValue().equals(value)).findFirst().orElse(null);
    }
}
