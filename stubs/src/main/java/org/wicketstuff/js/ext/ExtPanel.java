// Stand-in for the Ext bridge's panel: a Wicket container whose head renders the JavaScript instantiating its Ext class with its properties.
package org.wicketstuff.js.ext;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

public class ExtPanel extends WebMarkupContainer {

    public ExtPanel(final String id) {
        super(id);
        setOutputMarkupId(true);
    }

    public String getJsObjectId() {
        return getMarkupId();
    }

    @Override
    public void renderHead(final IHeaderResponse response) {
        super.renderHead(response);
        final ExtClass extClass = getClass().getAnnotation(ExtClass.class);
        if (extClass != null) {
            final JSONObject properties = new JSONObject();
            try {
                onRenderProperties(properties);
            } catch (JSONException e) {
                throw new IllegalStateException("Cannot render the properties of " + extClass.value(), e);
            }
            final StringBuilder js = new StringBuilder();
            buildInstantiationJs(js, extClass.value(), properties);
            response.render(OnDomReadyHeaderItem.forScript(js));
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
