/*
 * Builds the Ext JS panel for visitor analytics and fills its client-side configuration from the
 * HST request, the Wicket request cycle and session, and the plugin config. The constructor
 * resolves each value once: the REST base URL, refresh settings, resource URLs, locale, cache
 * token and debug flag. When properties are rendered, every plugin config entry is copied over
 * them, and the registered characteristic and collector plugin services are added as children and
 * mapped to their JS objects. The perspective keeps the isActive flag current, and the
 * instantiation script is guarded so a client-side failure is logged to the console.
 */
package com.talvovia.cms7.targeting.frontend;

import com.talvovia.cms7.targeting.frontend.plugin.CharacteristicPlugin;
import com.talvovia.cms7.targeting.frontend.plugin.CollectorPlugin;

import java.util.List;
import java.util.Map;

import org.apache.wicket.Application;
import org.apache.wicket.Session;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceReferenceRequestHandler;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.yui.layout.IWireframe;
import org.hippoecm.frontend.plugins.yui.layout.WireframeUtils;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.js.ext.ExtBundle;
import org.wicketstuff.js.ext.ExtPanel;
import org.wicketstuff.js.ext.util.ExtClass;
import org.wicketstuff.js.ext.util.ExtProperty;
import org.wicketstuff.js.ext.util.JSONIdentifier;

/**
 * Main JS Panel for the visitors analytics. Reporting values are rendered via a REST interface. Technical settings
 * are passed in via the plugin configuration, e.g. interval for the automatic data refresh, default state of the refresh etc.
 *
 */
@ExtClass("Hippo.Targeting.ExperienceOptimizerPanel")
public class ExperienceOptimizerPanel extends ExtPanel {

    /**
     * Keys read from the plugin configuration; a missing key falls back to the defaults below, 3
     * seconds and live update off.
     */
    private static final String CONFIG_UPDATE_INTERVAL_SECONDS = "update.interval.seconds";
    private static final String CONFIG_UPDATE_DEFAULT_ON = "update.default.on";
    private static final String CONFIG_GOOGLE_API_KEY = "google.api.key";
    private static final String TARGETING_REST_URL = "/_targeting";
    private static final int DEFAULT_UPDATE_INTERVAL_SECONDS = 3;
    private static final boolean DEFAULT_UPDATE_DEFAULT_ON = false;

    private static final Logger log = LoggerFactory.getLogger(ExperienceOptimizerPanel.class);

    public final static String EXT_CLASS = "Hippo.Targeting.ExperienceOptimizerPanel";

    private static final long serialVersionUID = 1L;

    /**
     * These resource references are turned into URLs in the constructor against the current
     * request cycle, and the client receives those URLs as plain strings.
     */
    private static final PackageResourceReference CHARTS_SWF = new PackageResourceReference(ExtBundle.class, "resources/charts.swf");

    private static final PackageResourceReference DELETE_PNG = new PackageResourceReference(ExperienceOptimizerPanel.class, "images/delete.png");

    @ExtProperty
    private final String restUrl;
    @ExtProperty
    private final int updateIntervalSeconds;
    @ExtProperty
    private final boolean updateDefaultOn;
    @ExtProperty
    private final String chartsFlashPath;
    @ExtProperty
    private final String deleteIconPath;
    @ExtProperty
    private final String googleApiKey;

    /**
     * Kept for onRenderProperties, which copies every config entry to the client and looks up
     * plugin services through the context.
     */
    private final IPluginContext context;
    private final IPluginConfig config;

    @ExtProperty
    private final String antiCache;
    @ExtProperty
    private final String locale;
    @ExtProperty
    private final boolean debug;
    /**
     * Non-final because the perspective updates it through setActive on each render.
     */
    @ExtProperty
    private boolean isActive;

    public ExperienceOptimizerPanel(final String id, final IPluginContext context, final IPluginConfig config) {
        super(id);

        this.context = context;
        this.config = config;

        // RequestContextProvider yields null outside an HST request, and that case falls back to
        // the bare endpoint path.
        final HstRequestContext requestContext = RequestContextProvider.get();
        if (requestContext == null) {
            // targeting api not running in hst container?
            // assume non-vhost mode
            // still try to use "REST" endpoint under same servlet context!
            // note that it can be over-ruled in the cms config
            restUrl = TARGETING_REST_URL;
        } else {
            // For example, with context path "/site" in the URL the endpoint becomes
            // "/site/_targeting"; otherwise it stays "/_targeting", relative to the host.
            if (requestContext.getResolvedMount().getMount().getVirtualHost().isContextPathInUrl()) {
                // if the context path needs to be in the url, we defensively allow
                // for the targeting rest endpoint to be deployed inside a different webapp 
                // being able to accept requests on the same context path.
                // note that it can be over-ruled in the cms config
                restUrl = requestContext.getServletContext().getContextPath() + TARGETING_REST_URL;
            } else {
                // non vhost. Assume (!) rest endpoint is running in same webapp
                restUrl = TARGETING_REST_URL;
            }
        }
        log.info("Using REST url '{}'", restUrl);
        this.updateIntervalSeconds = config.getAsInteger(CONFIG_UPDATE_INTERVAL_SECONDS, DEFAULT_UPDATE_INTERVAL_SECONDS);
        this.updateDefaultOn = config.getAsBoolean(CONFIG_UPDATE_DEFAULT_ON, DEFAULT_UPDATE_DEFAULT_ON);
        // Zero or a negative interval means no periodic refresh, so the default state is only
        // logged for positive intervals.
        if (updateIntervalSeconds <= 0) {
            log.info("Using no live update");
        } else {
            log.info("Using update interval of {} seconds", updateIntervalSeconds);
            log.info("Using update default state {}", (this.updateDefaultOn ? "ON" : "OFF"));
        }

        this.chartsFlashPath = RequestCycle.get().urlFor(new ResourceReferenceRequestHandler(CHARTS_SWF)).toString();

        this.deleteIconPath = RequestCycle.get().urlFor(new ResourceReferenceRequestHandler(DELETE_PNG)).toString();

        // Follows the Wicket session locale, e.g. "en_US" for an English-US session.
        locale = Session.get().getLocale().toString();

        // The same random token is sent by every panel, since the constant is initialised once
        // when its class loads.
        antiCache = TargetingFrontendConstants.ANTI_CACHE;

        // Uses the same Ajax debug switch that makes TargetingHeaderItem serve separate script
        // files instead of the bundle.
        debug = Application.get().getDebugSettings().isAjaxDebugModeEnabled();

        googleApiKey = config.getString(CONFIG_GOOGLE_API_KEY);
        // The key is read even when absent; only the warning depends on containsKey.
        if (!config.containsKey(CONFIG_GOOGLE_API_KEY)) {
            log.warn("No Google-Maps API key configured, please add property \"{}\" to {}", CONFIG_GOOGLE_API_KEY,  "/hippo:configuration/hippo:frontend/cms/hippo-targeting/experience-optimizer-perspective");
        }
    }

    @Override
    public void renderHead(final IHeaderResponse response) {
        // render the parent wireframe's header item first when it has not been rendered yet
        final IWireframe parent = WireframeUtils.getParentWireframe(this);
        // The wireframe's header item is rendered before super.renderHead so its resources come
        // first; this is skipped when there is no parent wireframe or it has already rendered.
        if (parent != null && !parent.isRendered()) {
            final HeaderItem headerItem = parent.getHeaderItem();
            response.render(headerItem);
        }

        super.renderHead(response);
    }

    /**
     * Package-private hook called from ExperienceOptimizerPerspective.render to mirror the
     * perspective's active state.
     */
    void setActive(final boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public void buildInstantiationJs(final StringBuilder js, final String extClass, final JSONObject properties) {
        // The generated constructor call is wrapped in try/catch so a failure while creating the
        // Ext panel is reported in the browser console instead of aborting the surrounding script;
        // the console check skips logging where no console exists.
        js.append("try { ");

        super.buildInstantiationJs(js, extClass, properties);

        js.append("} catch(exception) { \n" +
                "     if (console) { \n" +
                "       var vDebug = ''; \n" +
                "       for (var prop in exception) { \n" +
                "           vDebug += 'property: ' + prop + ' value: [' + exception[prop] + ']'; \n" +
                "       } \n" +
                "       vDebug += 'toString() [' + exception.toString() + ']'; \n" +
                "       console.error('Error initializing experience optimizer panel. ', exception); \n" +
                "       console.log(vDebug); \n" +
                "    } \n" +
                "} ");

    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        // Runs after super so a config entry that shares a key with a property set there replaces
        // it, which is how the CMS config can override restUrl.
        super.onRenderProperties(properties);

        for (final Map.Entry<String, Object> entry : config.entrySet()) {
            properties.put(entry.getKey(), entry.getValue());
        }

        final JSONObject characteristicPluginMap = new JSONObject();
        // Each characteristic plugin becomes a child component and is mapped by characteristic
        // name to a JSONIdentifier, so the client gets a reference to the plugin's JS object
        // rather than a quoted string; if two plugins share a characteristic, put keeps the later
        // one in the map while both remain children.
        final List<CharacteristicPlugin> characteristicPlugins = context.getServices(CharacteristicPlugin.SERVICE_ID, CharacteristicPlugin.class);
        for (final CharacteristicPlugin plugin : characteristicPlugins) {
            add(plugin);
            characteristicPluginMap.put(plugin.getCharacteristic(), new JSONIdentifier(plugin.getJsObjectId()));
        }
        properties.put("characteristicPlugins", characteristicPluginMap);


        final JSONObject collectorPluginMap = new JSONObject();
        // Collector plugins follow the same pattern, keyed by collector name.
        final List<CollectorPlugin> collectorPlugins = context.getServices(CollectorPlugin.SERVICE_ID, CollectorPlugin.class);
        for (final CollectorPlugin plugin : collectorPlugins) {
            add(plugin);
            collectorPluginMap.put(plugin.getCollector(), new JSONIdentifier(plugin.getJsObjectId()));
        }
        properties.put("collectorPlugins", collectorPluginMap);
    }

}
