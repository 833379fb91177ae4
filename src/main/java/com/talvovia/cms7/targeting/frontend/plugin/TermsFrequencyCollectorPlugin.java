/*
 * Collector plugin for the terms frequency Ext class that also sends a size setting to the
 * browser, next to the inherited collector ID.
 */
package com.talvovia.cms7.targeting.frontend.plugin;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;
import org.wicketstuff.js.ext.util.ExtProperty;

@ExtClass("Hippo.Targeting.TermsFrequencyCollectorPlugin")
public class TermsFrequencyCollectorPlugin extends CollectorPlugin {

    private static final String CONFIG_SIZE = "size";

    private static final int DEFAULT_SIZE = 100;

    @ExtProperty
    private final int size;

    public TermsFrequencyCollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);

        // Reads the size key as an integer, using 100 when the key is not set.
        size = config.getAsInteger(CONFIG_SIZE, DEFAULT_SIZE);
    }
}
