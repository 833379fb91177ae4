// Stand-in for the host's page component configuration: a component with its nested children and its parameters.
package org.hippoecm.hst.configuration.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hippoecm.hst.core.request.ComponentConfiguration;

public class HstComponentConfiguration implements ComponentConfiguration {

    private final String canonicalIdentifier;
    private final Map<String, HstComponentConfiguration> children = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public HstComponentConfiguration(final String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
    }

    public String getCanonicalIdentifier() {
        return canonicalIdentifier;
    }

    public Map<String, HstComponentConfiguration> getChildren() {
        return children;
    }

    /**
     * The parameters by name; a variant's parameter names carry the variant's prefix.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public List<String> getParameterNames() {
        return new ArrayList<>(parameters.keySet());
    }

    public String getParameter(final String name) {
        return parameters.get(name);
    }
}
