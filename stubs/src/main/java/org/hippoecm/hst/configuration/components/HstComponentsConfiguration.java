// Stand-in for the host's page components of a site, keyed by page id.
package org.hippoecm.hst.configuration.components;

import java.util.LinkedHashMap;
import java.util.Map;

public class HstComponentsConfiguration {

    private final Map<String, HstComponentConfiguration> componentConfigurations = new LinkedHashMap<>();

    public Map<String, HstComponentConfiguration> getComponentConfigurations() {
        return componentConfigurations;
    }
}
