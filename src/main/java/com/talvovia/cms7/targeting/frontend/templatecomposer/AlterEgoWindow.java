/*
 * Feeds the client-side alter-ego window one entry per collector plugin registered as a service in
 * the plugin context. On the first header render the plugins are fetched and added as child
 * components. The properties step then maps each plugin's collector name to its client object id.
 * Properties need that first renderHead to have run, since the list is filled there.
 */
package com.talvovia.cms7.targeting.frontend.templatecomposer;

import com.talvovia.cms7.targeting.frontend.TargetingApiHeaderItem;
import com.talvovia.cms7.targeting.frontend.plugin.CollectorPlugin;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.hippoecm.frontend.extjs.ExtWidget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;
import org.wicketstuff.js.ext.util.JSONIdentifier;

@ExtClass("Hippo.Targeting.AlterEgoWindow")
public class AlterEgoWindow extends ExtWidget {

    static final String XTYPE = "Hippo.Targeting.AlterEgoWindow";

    private IPluginContext context;
    private List<CollectorPlugin> collectorPlugins;

    public AlterEgoWindow(final IPluginContext context, final IPluginConfig config) {
        super(AlterEgoWindow.XTYPE, context);
        this.context = context;
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        response.render(TargetingApiHeaderItem.get());

        // The null check makes the lookup and adds happen once, so later renders don't add the
        // same plugins again.
        if (collectorPlugins == null) {
            // Lazy creation of collectorplugins
            collectorPlugins = context.getServices(CollectorPlugin.SERVICE_ID, CollectorPlugin.class);
            for (CollectorPlugin plugin: collectorPlugins) {
                add(plugin);
            }
        }
        super.renderHead(component, response);
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        final JSONObject collectorPluginMap = new JSONObject();
        for (CollectorPlugin plugin: collectorPlugins) {
            // The map is keyed by collector name, so of two plugins with the same collector only
            // the last one's id remains.
            collectorPluginMap.put(plugin.getCollector(), new JSONIdentifier(plugin.getJsObjectId()));
        }
        properties.put("collectorPlugins", collectorPluginMap);
    }
}
