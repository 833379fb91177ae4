/*
 * Document-type targeting characteristic. At construction it reads include and exclude prefix
 * lists from the plugin configuration and wraps them in DocumentTypes. On each render it adds the
 * matching repository document types, with localized names, to the properties sent to the client
 * Ext class. It also supplies a pie-chart icon and warns at startup when no includes are
 * configured.
 */
package com.talvovia.cms7.targeting.frontend.plugin.documenttype;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.DocumentTypeCharacteristicPlugin")
public class DocumentTypeCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    private static final Logger log = LoggerFactory.getLogger(DocumentTypeCharacteristicPlugin.class);

    public static final String CONFIG_PREFIX_INCLUDES = "type.prefix.includes";
    public static final String CONFIG_PREFIX_EXCLUDES = "type.prefix.excludes";

    private final DocumentTypes documentTypes;

    public DocumentTypeCharacteristicPlugin(IPluginContext context, IPluginConfig config) {
        super(context, config);

        // DocumentTypes treats a null array as empty, so an absent property leaves that prefix
        // list empty.
        String[] configuredIncludes = config.getStringArray(CONFIG_PREFIX_INCLUDES);
        String[] configuredExcludes = config.getStringArray(CONFIG_PREFIX_EXCLUDES);
        this.documentTypes = new DocumentTypes(configuredIncludes, configuredExcludes);

        // The guard skips building the concatenated messages when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("Using included document type prefixes: " + documentTypes.getTypePrefixIncludes());
            log.info("Using excluded document type prefixes: " + documentTypes.getTypePrefixExcludes());
        }

        // With no includes, DocumentTypes matches no type even if excludes are set, so the client
        // would get an empty choice list.
        if (documentTypes.getTypePrefixIncludes().isEmpty()) {
            log.warn("The document type plugin for characteristic '{}' does not have any document type prefix " +
                            "includes configured. No document types will be shown to the user. " +
                            "Set the multi-valued String property '{}' to correct this.",
                    getCharacteristic(), CONFIG_PREFIX_INCLUDES);
        }
    }

    protected ResourceReference getIcon() {
        return new PackageResourceReference(DocumentTypeCharacteristicPlugin.class, "Various_pie-chart-M.svg");
    }

    @Override
    protected void onRenderProperties(JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        // The types are queried on every render rather than at construction, so the list reflects
        // the node types present at render time.
        properties.put("documentTypes", documentTypes.getAsJson());
    }
}
