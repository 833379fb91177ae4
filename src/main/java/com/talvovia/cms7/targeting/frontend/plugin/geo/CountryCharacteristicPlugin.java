/*
 * Reuses BuiltinCharacteristicPlugin unchanged except for its icon, and binds to the client-side
 * Ext class named in its annotation.
 */
package com.talvovia.cms7.targeting.frontend.plugin.geo;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.CountryCharacteristicPlugin")
public class CountryCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    public CountryCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected ResourceReference getIcon() {
        // Resolved relative to this class's package; it is the same globe image that the city and
        // continent plugins load from their shared package.
        return new PackageResourceReference(CountryCharacteristicPlugin.class, "Various_globe-abstract-J.svg");
    }

}
