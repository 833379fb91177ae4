/*
 * Describes the tracking-cookie characteristic for the editor. It renders the parent's properties,
 * then adds a "choices" list of two objects, each a localized name with a value of "enabled" or
 * "disabled". The icon has the same file name as the returning-visitor one but is resolved against
 * this class's package.
 */
package com.talvovia.cms7.targeting.frontend.plugin.trackingcookie;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.standards.ClassResourceModel;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.TrackingCookieCharacteristicPlugin")
public class TrackingCookieCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    private static final String TRACKING_ALLOWED = "allows-tracking-cookies";
    private static final String TRACKING_FORBIDDEN = "does-not-allow-tracking-cookies";
    /**
     * These are the public values sent as each choice's value, so other code can match them
     * against what the client saves.
     */
    public static final String ENABLED_PROP = "enabled";
    public static final String DISABLED_PROP = "disabled";

    public TrackingCookieCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    protected ResourceReference getIcon() {
        return new PackageResourceReference(TrackingCookieCharacteristicPlugin.class, "Various_users-O-L-69.svg");
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        properties.put("choices", createChoices());
    }

    private List<JSONObject> createChoices() throws JSONException {
        final List<JSONObject> choices = new ArrayList<>(2);
        // Allowed maps to "enabled" and comes first; forbidden maps to "disabled".
        choices.add(createChoice(TRACKING_ALLOWED, ENABLED_PROP));
        choices.add(createChoice(TRACKING_FORBIDDEN, DISABLED_PROP));
        return choices;
    }

    private JSONObject createChoice(final String label, final String value) throws JSONException {
        // The label is a resource key, not display text; the text comes from this class's bundle
        // for the current locale.
        final String name = new ClassResourceModel(label, TrackingCookieCharacteristicPlugin.class).getObject();
        final JSONObject choiceObject = new JSONObject();
        choiceObject.put("name", name);
        choiceObject.put("value", value);
        return choiceObject;
    }

}
