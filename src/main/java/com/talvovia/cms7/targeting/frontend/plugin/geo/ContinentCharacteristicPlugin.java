/*
 * Extends the built-in characteristic plugin with a localized continent lookup: when properties
 * are rendered for the client, it adds a continentsMap entry holding every key and text of a
 * repository resource bundle in the current Wicket session's locale. The bundle comes from the
 * LocalizationService in the service registry; when that service or the bundle is missing the map
 * is simply empty.
 */
package com.talvovia.cms7.targeting.frontend.plugin.geo;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Session;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.l10n.ResourceBundle;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.ContinentCharacteristicPlugin")
public class ContinentCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    /**
     * Name under which the LocalizationService looks up the continent names bundle.
     */
    private static final String CONTINENTS_BUNDLE_NAME = "hippo:channel-manager.continents";

    public ContinentCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected ResourceReference getIcon() {
        return new PackageResourceReference(ContinentCharacteristicPlugin.class, "Various_globe-abstract-J.svg");
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        // The entry is written on every render, as an empty map when no bundle was found, so the
        // key is always present.
        properties.put("continentsMap", getContinentsMap());
    }

    private Map getContinentsMap() {
        Map<String, String> map = new HashMap<>();
        ResourceBundle resourceBundle = getResourceBundle();
        if (resourceBundle != null) {
            java.util.ResourceBundle bundle = resourceBundle.toJavaResourceBundle();
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }

    private ResourceBundle getResourceBundle() {
        final LocalizationService localizationService =
                HippoServiceRegistry.getService(LocalizationService.class);
        if (localizationService != null) {
            // The locale follows the current Wicket session, so the names change with the user's
            // interface language; a null return here leaves the map empty.
            return localizationService.getResourceBundle(CONTINENTS_BUNDLE_NAME, Session.get().getLocale());
        }
        return null;
    }

}
