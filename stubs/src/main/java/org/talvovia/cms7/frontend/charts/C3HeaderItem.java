// Stand-in for the host's chart library header item: the C3 charts that the targeting screens draw with.
package org.talvovia.cms7.frontend.charts;

import java.util.Collections;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.resource.JavaScriptResourceReference;

public class C3HeaderItem extends HeaderItem {

    @Override
    public Iterable<?> getRenderTokens() {
        return Collections.singleton("c3-charts");
    }

    @Override
    public void render(final Response response) {
        JavaScriptHeaderItem.forReference(new JavaScriptResourceReference(C3HeaderItem.class, "c3.min.js")).render(response);
    }
}
