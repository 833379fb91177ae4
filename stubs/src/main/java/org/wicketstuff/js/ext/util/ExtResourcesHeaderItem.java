// Stand-in for the Ext bridge's header item: the Ext library that the Ext classes of the CMS build on.
package org.wicketstuff.js.ext.util;

import java.util.Collections;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.wicketstuff.js.ext.ExtBundle;

public final class ExtResourcesHeaderItem extends HeaderItem {

    private static final ExtResourcesHeaderItem INSTANCE = new ExtResourcesHeaderItem();

    private ExtResourcesHeaderItem() {
    }

    public static ExtResourcesHeaderItem get() {
        return INSTANCE;
    }

    @Override
    public Iterable<?> getRenderTokens() {
        return Collections.singleton("ext-resources");
    }

    @Override
    public void render(final Response response) {
        JavaScriptHeaderItem.forReference(new JavaScriptResourceReference(ExtBundle.class, "ext-all.js")).render(response);
    }
}
