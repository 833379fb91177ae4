/*
 * Extends the channel editor's component properties editor with values the targeting client code
 * needs, plus its own stylesheet. Each @ExtProperty field is passed to the ExtJS class named
 * above: a URL for the delete icon, an anti-cache token, the session locale, and whether Ajax
 * debug mode is on.
 */
package com.talvovia.cms7.targeting.frontend.templatecomposer;

import com.talvovia.cms7.targeting.frontend.TargetingFrontendConstants;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceReferenceRequestHandler;
import org.apache.wicket.request.resource.CssResourceReference;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.talvovia.cms7.channelmanager.channeleditor.ComponentPropertiesEditor;
import org.wicketstuff.js.ext.util.ExtClass;
import org.wicketstuff.js.ext.util.ExtProperty;

@ExtClass("Hippo.Targeting.PropertiesEditor")
public class TargetingPropertiesEditor extends ComponentPropertiesEditor {

    private static final PackageResourceReference DELETE_ICON = new PackageResourceReference(
            TargetingPropertiesEditor.class, "images/delete.svg");
    private static final CssResourceReference CSS = new CssResourceReference(TargetingPropertiesEditor.class,
            "TargetingPropertiesEditor.css");

    /**
     * Field initialisers run during construction, so building this editor needs a current Wicket
     * request cycle and session. The URL is generated for the packaged images/delete.svg.
     */
    @ExtProperty
    private String deleteIconPath = RequestCycle.get().urlFor(new ResourceReferenceRequestHandler(DELETE_ICON))
            .toString();
    @ExtProperty
    private final String antiCache;
    @ExtProperty
    private final String locale = Session.get().getLocale().toString();
    @ExtProperty
    private final boolean debug;

    public TargetingPropertiesEditor(final IPluginContext context, final IPluginConfig config) {
        super(context, config);
        this.antiCache = TargetingFrontendConstants.ANTI_CACHE;
        this.debug = Application.get().getDebugSettings().isAjaxDebugModeEnabled();
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        // The parent's header items render first and this CSS after them, so its rules come later
        // in the page.
        super.renderHead(component, response);
        response.render(CssHeaderItem.forReference(CSS));
    }

}
