/*
 * Server-side widget that has the CMS create the Ext component with the xtype below in the given
 * plugin context.
 */
package com.talvovia.cms7.targeting.frontend;

import org.hippoecm.frontend.extjs.ExtWidget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;

public class BaseVisitorDetailsPanel extends ExtWidget {

    private static final String VISITOR_DETAILS_PANEL_XTYPE = "Hippo.Targeting.VisitorDetailsPanel";

    public BaseVisitorDetailsPanel(final IPluginContext context, final IPluginConfig config) {
        // The xtype picks the client-side class, and the context is passed on.
        super(VISITOR_DETAILS_PANEL_XTYPE, context);
    }

}
