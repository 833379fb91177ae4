// Stand-in for the host's page component configuration: a component with its nested children.
package org.hippoecm.hst.configuration.components;

import java.util.LinkedHashMap;
import java.util.Map;

public class HstComponentConfiguration {

    private final String canonicalIdentifier;
    private final Map<String, HstComponentConfiguration> children = new LinkedHashMap<>();

    public HstComponentConfiguration(final String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
    }

    public String getCanonicalIdentifier() {
        return canonicalIdentifier;
    }

    public Map<String, HstComponentConfiguration> getChildren() {
        return children;
    }
}
