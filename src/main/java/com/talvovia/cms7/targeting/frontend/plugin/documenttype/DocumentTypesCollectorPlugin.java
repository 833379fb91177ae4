/*
 * Collector variant of the document-type plugin, built on the terms-frequency collector. It reads
 * the same include and exclude prefix properties into DocumentTypes, logs them, and warns when no
 * includes are set. It then adds the filtered document-type list to the rendered properties and
 * contributes the shared targeting header item to the page head after the parent's contributions.
 */
package com.talvovia.cms7.targeting.frontend.plugin.documenttype;

import com.talvovia.cms7.targeting.frontend.TargetingHeaderItem;
import com.talvovia.cms7.targeting.frontend.plugin.TermsFrequencyCollectorPlugin;

import org.apache.wicket.Component;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.DocumentTypesCollectorPlugin")
public class DocumentTypesCollectorPlugin extends TermsFrequencyCollectorPlugin {

    private static final Logger log = LoggerFactory.getLogger(DocumentTypesCollectorPlugin.class);

    /**
     * These keys equal the characteristic plugin's, so both plugins are configured with the same
     * property names.
     */
    public static final String CONFIG_PREFIX_INCLUDES = "type.prefix.includes";
    public static final String CONFIG_PREFIX_EXCLUDES = "type.prefix.excludes";

    private final DocumentTypes documentTypes;

    public DocumentTypesCollectorPlugin(IPluginContext context, IPluginConfig config) {
        super(context, config);

        String[] configuredIncludes = config.getStringArray(CONFIG_PREFIX_INCLUDES);
        String[] configuredExcludes = config.getStringArray(CONFIG_PREFIX_EXCLUDES);
        // DocumentTypes copies the arrays into its own lists, treating null as empty.
        this.documentTypes = new DocumentTypes(configuredIncludes, configuredExcludes);

        if (log.isInfoEnabled()) {
            log.info("Using included document type prefixes: " + documentTypes.getTypePrefixIncludes());
            log.info("Using excluded document type prefixes: " + documentTypes.getTypePrefixExcludes());
        }

        // Without includes the rendered document-type list is empty, so a missing property shows
        // up here rather than only in the client.
        if (documentTypes.getTypePrefixIncludes().isEmpty()) {
            log.warn("The document type plugin for collector '{}' does not have any document type prefix " +
                            "includes configured. No document types will be shown to the user. " +
                            "Set the multi-valued String property '{}' to correct this.",
                    getCollector(), CONFIG_PREFIX_INCLUDES);
        }
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        // The parent's head contributions are rendered first; the targeting header item is added
        // after them.
        super.renderHead(component, response);
        response.render(TargetingHeaderItem.get());
    }

    @Override
    protected void onRenderProperties(JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // Computed from the repository on each render, using the session locale for display names.
        properties.put("documentTypes", documentTypes.getAsJson());
    }
}
