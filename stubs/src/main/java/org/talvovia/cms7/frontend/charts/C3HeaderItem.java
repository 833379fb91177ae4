// Stand-in for the host's chart library header item: the C3 charts that the targeting screens draw with, and the d3 they need, from their web jars.
package org.talvovia.cms7.frontend.charts;

import java.util.Collections;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;

public class C3HeaderItem extends HeaderItem {

    @Override
    public Iterable<?> getRenderTokens() {
        return Collections.singleton("c3-charts");
    }

    @Override
    public void render(final Response response) {
        CssHeaderItem.forUrl("/webjars/c3/0.4.11/c3.min.css").render(response);
        JavaScriptHeaderItem.forUrl("/webjars/d3js/3.5.5/d3.min.js").render(response);
        JavaScriptHeaderItem.forUrl("/webjars/c3/0.4.11/c3.min.js").render(response);
    }
}
