/*
 * Supplies a day-of-week targeting characteristic to the client-side Ext class named in the
 * annotation. It adds a calendar icon and, on top of the base plugin's rendered properties, a
 * localized list of weekday names with zero-based indices for the current session's locale.
 */
package com.talvovia.cms7.targeting.frontend.plugin.dayofweek;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.Session;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.DayOfWeekCharacteristicPlugin")
public class DayOfWeekCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    public DayOfWeekCharacteristicPlugin(IPluginContext context, IPluginConfig config) {
        super(context, config);
    }

    protected ResourceReference getIcon() {
        return new PackageResourceReference(DayOfWeekCharacteristicPlugin.class, "Various_calendar-month-M.svg");
    }

    @Override
    protected void onRenderProperties(JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // The list already starts on the locale's first weekday, so the client needs no weekday
        // table of its own.
        properties.put("daysOfWeek", DaysOfWeek.get(Session.get().getLocale()));
    }
}
