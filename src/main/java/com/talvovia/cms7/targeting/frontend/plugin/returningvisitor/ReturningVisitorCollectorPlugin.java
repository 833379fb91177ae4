/*
 * Gives the returning-visitor collector a "choices" list for its client widget. Each entry pairs a
 * localized label with the text form of a boolean: new visitors map to "false" and returning
 * visitors to "true". Labels come from this class's resource bundle, under the same keys the
 * characteristic plugin uses.
 */
package com.talvovia.cms7.targeting.frontend.plugin.returningvisitor;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCollectorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.standards.ClassResourceModel;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.ReturningVisitorCollectorPlugin")
public class ReturningVisitorCollectorPlugin extends BuiltinCollectorPlugin {

    private static final String LABEL_NEW_VISITOR = "new-visitor";
    private static final String LABEL_RETURNING_VISITOR = "returning-visitor";

    public ReturningVisitorCollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        properties.put("choices", createChoices());
    }

    private List<JSONObject> createChoices() throws JSONException {
        final List<JSONObject> choices = new ArrayList<>(2);
        // New comes first here, the reverse of the characteristic plugin's order.
        choices.add(createChoice(LABEL_NEW_VISITOR, false));
        choices.add(createChoice(LABEL_RETURNING_VISITOR, true));
        return choices;
    }

    private JSONObject createChoice(final String labelKey, final boolean value) throws JSONException {
        final JSONObject choice = new JSONObject();
        choice.put("name", getLabel(labelKey));
        // The value is stored as a string, so the client gets "true" or "false" rather than a JSON
        // boolean.
        choice.put("value", Boolean.toString(value));
        return choice;
    }

    private String getLabel(final String key) {
        return new ClassResourceModel(key, ReturningVisitorCollectorPlugin.class).getObject();
    }

}
