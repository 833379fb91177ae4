/*
 * Reuses all rendering and configuration handling of BuiltinCharacteristicPlugin unchanged and
 * overrides only the icon; the annotation binds the component to the client-side Ext class it
 * names.
 */
package com.talvovia.cms7.targeting.frontend.plugin.geo;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.CityCharacteristicPlugin")
public class CityCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    public CityCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected ResourceReference getIcon() {
        // The SVG is resolved relative to this class's package, so it must be packaged beside the
        // class; the country and continent plugins load the same file.
        return new PackageResourceReference(CityCharacteristicPlugin.class, "Various_globe-abstract-J.svg");
    }

}
