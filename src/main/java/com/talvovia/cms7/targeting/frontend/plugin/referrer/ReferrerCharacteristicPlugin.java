/*
 * Supplies the editor with the referrer characteristic: an SVG icon from this package, plus two
 * localized texts added to the JSON properties the parent renders for the ExtJS class named in the
 * annotation.
 */
package com.talvovia.cms7.targeting.frontend.plugin.referrer;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.standards.ClassResourceModel;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.ReferrerCharacteristicPlugin")
public class ReferrerCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    public ReferrerCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    protected ResourceReference getIcon() {
        return new PackageResourceReference(ReferrerCharacteristicPlugin.class, "Various_entrence-M.svg");
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // Both texts come from keys in this class's own resources. The parent's properties are
        // written first, so these keys replace any entries of the same name.
        properties.put("renderedValuesPrefix", getResource("rendered-values-prefix"));
        properties.put("label", getResource("editor-label"));
    }

    private String getResource(final String key) {
        return new ClassResourceModel(key, ReferrerCharacteristicPlugin.class).getObject();
    }

}
