/*
 * Collector counterpart of the day-of-week characteristic plugin: it extends the base collector's
 * rendered properties with the same locale-dependent weekday list, so both client classes read
 * identical names and indices.
 */
package com.talvovia.cms7.targeting.frontend.plugin.dayofweek;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCollectorPlugin;

import org.apache.wicket.Session;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.DayOfWeekCollectorPlugin")
public class DayOfWeekCollectorPlugin extends BuiltinCollectorPlugin {

    public DayOfWeekCollectorPlugin(IPluginContext context, IPluginConfig config) {
        super(context, config);
    }

    @Override
    protected void onRenderProperties(JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // The locale is read from the Wicket session at render time, so each render follows the
        // current user's language.
        properties.put("daysOfWeek", DaysOfWeek.get(Session.get().getLocale()));
    }
}
