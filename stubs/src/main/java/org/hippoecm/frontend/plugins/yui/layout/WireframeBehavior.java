// Stand-in for the host's CMS layout behaviour: lays out the component it is added to, once per page render.
package org.hippoecm.frontend.plugins.yui.layout;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.request.resource.JavaScriptResourceReference;

public class WireframeBehavior extends Behavior implements IWireframe {

    private static final JavaScriptResourceReference SCRIPT =
            new JavaScriptResourceReference(WireframeBehavior.class, "standin-wireframe.js");

    private final WireframeSettings settings;
    private Component component;
    private boolean rendered;

    public WireframeBehavior(final WireframeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void bind(final Component component) {
        this.component = component;
    }

    @Override
    public boolean isRendered() {
        return rendered;
    }

    @Override
    public HeaderItem getHeaderItem() {
        return new OnDomReadyHeaderItem("Standin.Wireframe.render('" + component.getMarkupId() + "', "
                + new org.json.JSONObject(settings.getConfig()) + ");") {
            @Override
            public List<HeaderItem> getDependencies() {
                return List.of(JavaScriptHeaderItem.forReference(SCRIPT));
            }
        };
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        if (!rendered) {
            response.render(getHeaderItem());
            rendered = true;
        }
    }
}
