// Stand-in for the Ext bridge's header item: the Ext library that the Ext classes of the CMS build on, Ext JS 4 with its classic theme from its web jar.
package org.wicketstuff.js.ext.util;

import java.util.Collections;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;

public final class ExtResourcesHeaderItem extends HeaderItem {

    private static final String EXT = "/webjars/extjs/4.2.1.883/";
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
        CssHeaderItem.forUrl(EXT + "resources/ext-theme-classic/ext-theme-classic-all.css").render(response);
        JavaScriptHeaderItem.forUrl(EXT + "ext-all.js").render(response);
    }
}
