/*
 * Describes the returning-visitor characteristic to the editor. Besides an icon, it adds a
 * "choices" list of two name/value objects to the rendered JSON. Each name is a localized label
 * from this class's resource bundle, and each value is a fixed code the client stores. The values
 * are the public constants, so other code can compare against them.
 */
package com.talvovia.cms7.targeting.frontend.plugin.returningvisitor;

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

@ExtClass("Hippo.Targeting.ReturningVisitorCharacteristicPlugin")
public class ReturningVisitorCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    private static final String NEW_VISITOR_LABEL = "new-visitor";
    private static final String RETURNING_VISITOR_LABEL = "returning-visitor";
    /**
     * These values go into each choice as strings, unlike the collector plugin, which sends "true"
     * or "false".
     */
    public static final String RETURNING_VISITOR = "returning";
    public static final String NEW_VISITOR = "new";

    public ReturningVisitorCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    protected ResourceReference getIcon() {
        return new PackageResourceReference(ReturningVisitorCharacteristicPlugin.class, "Various_users-O-L-69.svg");
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        properties.put("choices", createChoices());
    }

    private List<JSONObject> createChoices() throws JSONException {
        // The order is kept in the client list: returning comes first, then new.
        final List<JSONObject> choices = new ArrayList<>(2);
        choices.add(createChoice(RETURNING_VISITOR_LABEL, RETURNING_VISITOR));
        choices.add(createChoice(NEW_VISITOR_LABEL, NEW_VISITOR));
        return choices;
    }

    private JSONObject createChoice(final String label, final String value) throws JSONException {
        // The key is resolved against this class's resources. For example, "new-visitor" gives
        // that locale's text while the value stays "new".
        final String name = new ClassResourceModel(label, ReturningVisitorCharacteristicPlugin.class).getObject();
        final JSONObject choiceObject = new JSONObject();
        choiceObject.put("name", name);
        choiceObject.put("value", value);
        return choiceObject;
    }

}
