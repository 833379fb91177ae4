// Stand-in for the host's site of a mount: its configuration path, site map and page components.
package org.hippoecm.hst.configuration.site;

import org.hippoecm.hst.configuration.components.HstComponentsConfiguration;
import org.hippoecm.hst.configuration.sitemap.HstSiteMap;

public class HstSite {

    private final String configurationPath;
    /**
     * Starts empty and is never loaded from the configuration path, as the HST's is.
     */
    private final HstSiteMap siteMap = new HstSiteMap();
    private final HstComponentsConfiguration componentsConfiguration = new HstComponentsConfiguration();

    public HstSite(final String configurationPath) {
        this.configurationPath = configurationPath;
    }

    public String getConfigurationPath() {
        return configurationPath;
    }

    public HstSiteMap getSiteMap() {
        return siteMap;
    }

    public HstComponentsConfiguration getComponentsConfiguration() {
        return componentsConfiguration;
    }
}
