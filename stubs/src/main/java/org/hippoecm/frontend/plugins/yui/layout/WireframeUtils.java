// Stand-in for the host's CMS layout helpers: finds the wireframe that lays out a component's parents.
package org.hippoecm.frontend.plugins.yui.layout;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;

public final class WireframeUtils {

    private WireframeUtils() {
    }

    public static IWireframe getParentWireframe(final Component component) {
        for (Component parent = component.getParent(); parent != null; parent = parent.getParent()) {
            for (Behavior behavior : parent.getBehaviors()) {
                if (behavior instanceof IWireframe) {
                    return (IWireframe) behavior;
                }
            }
        }
        return null;
    }
}
