// Stand-in for the host's delivery-tier service access.
package org.hippoecm.hst.site;

import org.hippoecm.hst.core.container.ComponentManager;

public final class HstServices {

    /**
     * Starts with a component manager here; the host's gives null until its container has been set
     * up.
     */
    private static volatile ComponentManager componentManager = new ComponentManager();

    private HstServices() {
    }

    public static ComponentManager getComponentManager() {
        return componentManager;
    }

    public static void setComponentManager(final ComponentManager manager) {
        componentManager = manager;
    }
}
