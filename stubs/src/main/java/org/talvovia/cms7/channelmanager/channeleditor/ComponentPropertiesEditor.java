// Stand-in for the host's channel editor: the editor of a page component's properties, as an Ext widget.
package org.talvovia.cms7.channelmanager.channeleditor;

import org.hippoecm.frontend.extjs.ExtWidget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;

public class ComponentPropertiesEditor extends ExtWidget {

    public ComponentPropertiesEditor(final IPluginContext context, final IPluginConfig config) {
        super("Standin.ChannelEditor.ComponentPropertiesEditor", context);
    }
}
