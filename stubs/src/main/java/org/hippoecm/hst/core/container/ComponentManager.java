// Stand-in for the host's component manager: components of add-on modules, looked up by name or class.
package org.hippoecm.hst.core.container;

import java.util.HashMap;
import java.util.Map;

public class ComponentManager {

    private final Map<String, Object> components = new HashMap<>();

    public void registerComponent(final String name, final String addonModuleName, final Object component) {
        components.put(addonModuleName + "/" + name, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(final String name, final String addonModuleName) {
        return (T) components.get(addonModuleName + "/" + name);
    }

    public <T> T getComponent(final Class<T> requiredType, final String addonModuleName) {
        return requiredType.cast(components.get(addonModuleName + "/" + requiredType.getName()));
    }
}
