/*
 * Passes a configured list of locations to the client as structured JSON on top of the built-in
 * collector properties. Each configured string is a pipe-separated record that trimLocationItem
 * splits and trims into a JSON object, and trimLocationItems collects these in configuration order
 * during onRenderProperties.
 */
package com.talvovia.cms7.targeting.frontend.plugin.geo;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCollectorPlugin;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.GeoIPCollectorPlugin")
public class GeoIPCollectorPlugin extends BuiltinCollectorPlugin {

    private static final String CONFIG_LOCATIONS = "locations";

    /**
     * Read once at construction; null when the locations property is not configured.
     */
    private final String[] configuredLocations;

    public GeoIPCollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
        configuredLocations = config.getStringArray(CONFIG_LOCATIONS);
    }

    private static JSONArray trimLocationItems(final String[] locations) throws JSONException {
        final JSONArray trimmedLocations = new JSONArray();
        for (String location : locations) {
            JSONObject trimmed = trimLocationItem(location);
            trimmedLocations.put(trimmed);
        }
        return trimmedLocations;
    }

    private static JSONObject trimLocationItem(final String location) throws JSONException {
        final JSONObject object = new JSONObject();
        // Empty fields survive, so "Rome||41.9" gives three items with an empty country; an empty
        // string gives no items at all.
        final String[] items = StringUtils.splitByWholeSeparatorPreserveAllTokens(location, "|");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        // Cases have no break, so each falls into the ones below: " Rome | IT " yields city Rome
        // and country IT, while five items fill all five fields; zero or more than five items
        // leave the object empty.
        switch (items.length) {
            case 5:
                object.put("continent", items[4]);
            case 4:
                object.put("longitude", items[3]);
            case 3:
                object.put("latitude", items[2]);
            case 2:
                object.put("country", items[1]);
            case 1:
                object.put("city", items[0]);
            default:
                break;
        }
        return object;
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // Without configured locations the locations key is left out entirely rather than sent as
        // an empty array.
        if (configuredLocations != null) {
            properties.put("locations", trimLocationItems(configuredLocations));
        }
   }

}
