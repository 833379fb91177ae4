/*
 * Registers the referrer collector under the named ExtJS class. Every property and behaviour comes
 * unchanged from the parent collector plugin.
 */
package com.talvovia.cms7.targeting.frontend.plugin.referrer;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCollectorPlugin;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.ReferrerCollectorPlugin")
public class ReferrerCollectorPlugin extends BuiltinCollectorPlugin {

    public ReferrerCollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

}
