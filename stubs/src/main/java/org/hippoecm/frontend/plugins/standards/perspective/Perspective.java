// Stand-in for the host's CMS perspective: a top-level tab of the CMS, active when the user has it open.
package org.hippoecm.frontend.plugins.standards.perspective;

import org.apache.wicket.markup.html.panel.Panel;
import org.hippoecm.frontend.PluginRequestTarget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;

public abstract class Perspective extends Panel {

    private boolean active;

    public Perspective(final IPluginContext context, final IPluginConfig config, final String eventId) {
        super(config.getString("component.id") != null ? config.getString("component.id") : eventId);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void render(final PluginRequestTarget target) {
    }
}
