package com.talvovia.cms7.targeting.frontend.plugin;

import com.talvovia.cms7.targeting.frontend.TargetingHeaderItem;

import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;

/**
 * Base of the characteristic plugins that ship with the targeting modules: their Ext classes live
 * in the targeting scripts.
 */
public class BuiltinCharacteristicPlugin extends CharacteristicPlugin {

    public BuiltinCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        super.renderHead(component, response);
        // Every builtin characteristic plugin gets the targeting scripts' header item here, after
        // whatever the base plugin renders, so subclasses need not add it themselves.
        response.render(TargetingHeaderItem.get());
    }
}
