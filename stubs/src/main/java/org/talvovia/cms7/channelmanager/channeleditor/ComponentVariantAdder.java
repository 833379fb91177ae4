// Stand-in for the host's channel editor: the control that adds a variant to a page component, as an Ext widget.
package org.talvovia.cms7.channelmanager.channeleditor;

import org.hippoecm.frontend.extjs.ExtWidget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;

public class ComponentVariantAdder extends ExtWidget {

    public ComponentVariantAdder(final IPluginContext context, final IPluginConfig config) {
        super("Standin.ChannelEditor.VariantAdder", context);
    }
}
