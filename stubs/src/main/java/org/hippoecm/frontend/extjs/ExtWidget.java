// Stand-in for the host's CMS Ext widget: an Ext observable of a given xtype, created by a CMS plugin.
package org.hippoecm.frontend.extjs;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.ExtObservable;

public class ExtWidget extends ExtObservable {

    private final String xtype;

    public ExtWidget(final String xtype, final IPluginContext context) {
        this.xtype = xtype;
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);
        properties.put("xtype", xtype);
    }
}
