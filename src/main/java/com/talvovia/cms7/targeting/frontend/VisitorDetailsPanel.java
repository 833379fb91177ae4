/*
 * Concrete visitor details panel that binds the inherited widget to the Ext class named in its
 * annotation, adding no behaviour of its own.
 */
package com.talvovia.cms7.targeting.frontend;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.wicketstuff.js.ext.util.ExtClass;

/**
 * JavaScript <code>Hippo.Targeting.VisitorDetailsPanel</code> extension point.
 */
@ExtClass("Hippo.Targeting.VisitorDetailsPanel")
public class VisitorDetailsPanel extends BaseVisitorDetailsPanel {

    public VisitorDetailsPanel(final IPluginContext context, final IPluginConfig config) {
        // Context and config go to the base constructor unchanged.
        super(context, config);
    }
}
