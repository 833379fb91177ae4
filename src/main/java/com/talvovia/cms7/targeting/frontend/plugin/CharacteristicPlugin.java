/*
 * Server side of a visitor characteristic plugin for the targeting UI. It reads settings from
 * plugin config, sends them to its Ext class as properties, and registers itself as a service.
 * Registration happens only when both the characteristic ID and the collector ID are set;
 * otherwise it just logs a warning. When rendered it pulls in the targeting scripts and adds an
 * icon URL to the properties sent to the browser.
 */
package com.talvovia.cms7.targeting.frontend.plugin;

import com.talvovia.cms7.targeting.frontend.TargetingApiHeaderItem;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceReferenceRequestHandler;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPlugin;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.js.ext.ExtObservable;
import org.wicketstuff.js.ext.util.ExtProperty;

public class CharacteristicPlugin extends ExtObservable implements IPlugin {

    private static final String CONFIG_CHARACTERISTIC = "characteristic";
    private static final String CONFIG_VISITOR_CHARACTERISTIC_VISIBLE = "visitor.characteristic.visible";
    private static final String CONFIG_COLLECTOR = "collector";

    /**
     * The characteristic is shown unless config sets the visibility key to false.
     */
    private static final boolean DEFAULT_VISITOR_CHARACTERISTIC_VISIBLE = true;
    private static final ResourceReference DEFAULT_ICON = new PackageResourceReference(CharacteristicPlugin.class, "CharacteristicPlugin.png");

    /**
     * Every registered instance uses this same service ID.
     */
    public static final String SERVICE_ID = CharacteristicPlugin.class.getName();
    private static final Logger log = LoggerFactory.getLogger(CharacteristicPlugin.class);

    /**
     * ExtProperty fields are sent to the Ext class as config values of the same name.
     */
    @ExtProperty
    private final String characteristic;
    @ExtProperty
    private final boolean visitorCharacteristicVisible;
    @ExtProperty
    private final String collector;

    public CharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        characteristic = config.getString(CONFIG_CHARACTERISTIC);
        visitorCharacteristicVisible = config.getAsBoolean(CONFIG_VISITOR_CHARACTERISTIC_VISIBLE, DEFAULT_VISITOR_CHARACTERISTIC_VISIBLE);
        collector = config.getString(CONFIG_COLLECTOR);

        // Blank means null, empty or whitespace. The characteristic is checked first, so a plugin
        // missing both IDs reports only the characteristic.
        if (StringUtils.isBlank(characteristic)) {
            log.warn("Ignoring characteristic plugin {}: no characteristic ID specified. Please set the plugin configuration property '{}'.",
                    config.getName(), CONFIG_CHARACTERISTIC);
        } else if (StringUtils.isBlank(collector)) {
            log.warn("Ignoring characteristic plugin {}: no collector ID specified. Please set the plugin configuration property '{}'.",
                    config.getName(), CONFIG_COLLECTOR);
        } else {
            log.info("Registering plugin for characteristic '{}' (collector '{}', visitor characteristic {})",
                    characteristic, collector, visitorCharacteristicVisible ? "shown" : "hidden");

            context.registerService(this, SERVICE_ID);
        }
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        super.renderHead(component, response);

        // This shared header item is written once per page however many plugins render it.
        response.render(TargetingApiHeaderItem.get());
    }

    public String getCharacteristic() {
        return characteristic;
    }

    /**
     * Subclasses may return another image; the default is CharacteristicPlugin.png next to this
     * class.
     */
    protected ResourceReference getIcon() {
        return DEFAULT_ICON;
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        // Turns the icon resource into a URL for the current request, sent as iconUrl.
        final String iconUrl = RequestCycle.get().urlFor(new ResourceReferenceRequestHandler(getIcon())).toString();
        properties.put("iconUrl", iconUrl);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
