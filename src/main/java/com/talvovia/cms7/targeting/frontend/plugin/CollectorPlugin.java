/*
 * Base for collector plugins of the targeting UI. It reads the collector ID from plugin config,
 * sends it to the Ext class as a property, and registers the instance under a shared service ID,
 * but only when the ID is not blank. A blank ID just logs a warning, and rendering pulls in the
 * targeting scripts.
 */
package com.talvovia.cms7.targeting.frontend.plugin;

import com.talvovia.cms7.targeting.frontend.TargetingApiHeaderItem;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.hippoecm.frontend.plugin.IPlugin;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.js.ext.ExtObservable;
import org.wicketstuff.js.ext.util.ExtProperty;

public abstract class CollectorPlugin extends ExtObservable implements IPlugin {

    private static final String CONFIG_COLLECTOR = "collector";

    public static final String SERVICE_ID = CollectorPlugin.class.getName();
    private static final Logger log = LoggerFactory.getLogger(CollectorPlugin.class);

    @ExtProperty
    private final String collector;

    public CollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        collector = config.getString(CONFIG_COLLECTOR);

        // IDs that are null, empty or whitespace only skip registration, so the plugin is not
        // offered as a service.
        if (StringUtils.isBlank(collector)) {
            log.warn("Ignoring collector plugin {}: no collector ID specified. Please set the plugin configuration property '{}'.",
                    config.getName(), CONFIG_COLLECTOR);
        } else {
            log.info("Registering plugin for collector '{}'", collector);

            context.registerService(this, SERVICE_ID);
        }
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        super.renderHead(component, response);

        // This header item is written once per page even when many plugins render it.
        response.render(TargetingApiHeaderItem.get());
    }

    public String getCollector() {
        return collector;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
