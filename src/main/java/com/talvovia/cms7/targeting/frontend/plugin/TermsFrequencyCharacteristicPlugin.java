/*
 * Characteristic plugin bound to the Ext class named in its annotation; it takes its settings,
 * icon and registration from its parent unchanged.
 */
package com.talvovia.cms7.targeting.frontend.plugin;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.TermsFrequencyCharacteristicPlugin")
public class TermsFrequencyCharacteristicPlugin extends CharacteristicPlugin {

    public TermsFrequencyCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }
}
