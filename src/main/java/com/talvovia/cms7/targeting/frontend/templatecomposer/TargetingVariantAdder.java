/*
 * Exposes the channel editor's variant adder under the targeting ExtJS class name; construction
 * and behaviour are inherited from the parent unchanged.
 */
package com.talvovia.cms7.targeting.frontend.templatecomposer;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.talvovia.cms7.channelmanager.channeleditor.ComponentVariantAdder;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.VariantAdder")
public class TargetingVariantAdder extends ComponentVariantAdder {

    public TargetingVariantAdder(IPluginContext context, IPluginConfig config) {
        super(context, config);
    }

}
