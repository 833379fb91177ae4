// Stand-in for the Ext bridge's panel: a Wicket container whose head renders the JavaScript instantiating its Ext class with its properties, after that of the Ext observables added to it.
package org.wicketstuff.js.ext;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

public class ExtPanel extends WebMarkupContainer {

    private String instantiationJs;

    public ExtPanel(final String id) {
        super(id);
        setOutputMarkupId(true);
    }

    public String getJsObjectId() {
        return getMarkupId();
    }

    /**
     * The properties are rendered once, before the render phase, since rendering them may add Ext
     * observables to the panel.
     */
    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();
        final ExtClass extClass = getClass().getAnnotation(ExtClass.class);
        if (extClass != null && instantiationJs == null) {
            final JSONObject properties = new JSONObject();
            try {
                onRenderProperties(properties);
            } catch (JSONException e) {
                throw new IllegalStateException("Cannot render the properties of " + extClass.value(), e);
            }
            final StringBuilder js = new StringBuilder();
            buildInstantiationJs(js, extClass.value(), properties);
            instantiationJs = js.toString();
        }
    }

    @Override
    public void renderHead(final IHeaderResponse response) {
        super.renderHead(response);
        if (instantiationJs != null) {
            for (ExtObservable child : getBehaviors(ExtObservable.class)) {
                child.renderHead(this, response);
            }
            response.render(OnDomReadyHeaderItem.forScript(instantiationJs));
        }
    }

    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        ExtObservable.putExtProperties(this, properties);
        properties.put("renderTo", getMarkupId());
    }

    public void buildInstantiationJs(final StringBuilder js, final String extClass, final JSONObject properties) {
        ExtObservable.buildInstantiationJs(js, getJsObjectId(), extClass, properties);
    }
}
