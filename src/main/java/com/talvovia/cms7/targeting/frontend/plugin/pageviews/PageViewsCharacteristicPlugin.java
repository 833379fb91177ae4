/*
 * Reuses all rendering and configuration handling of BuiltinCharacteristicPlugin and only
 * overrides the icon; the annotation binds it to the client-side Ext class named there.
 */
package com.talvovia.cms7.targeting.frontend.plugin.pageviews;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.PageViewsCharacteristicPlugin")
public class PageViewsCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    public PageViewsCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected ResourceReference getIcon() {
        // Loaded from this class's package, so the SVG must be packaged next to the class.
        return new PackageResourceReference(PageViewsCharacteristicPlugin.class, "Various_home-M.svg");
    }

}
