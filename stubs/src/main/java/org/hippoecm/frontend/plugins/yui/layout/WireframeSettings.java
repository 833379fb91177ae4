// Stand-in for the host's CMS layout settings: the wireframe's configuration.
package org.hippoecm.frontend.plugins.yui.layout;

import java.io.Serializable;

import org.hippoecm.frontend.plugin.config.IPluginConfig;

public class WireframeSettings implements Serializable {

    private final IPluginConfig config;

    public WireframeSettings(final IPluginConfig config) {
        this.config = config;
    }

    IPluginConfig getConfig() {
        return config;
    }
}
