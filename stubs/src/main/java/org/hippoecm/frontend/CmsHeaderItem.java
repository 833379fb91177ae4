// Stand-in for the host's CMS header item: the CMS's own scripts that plugin scripts build on.
package org.hippoecm.frontend;

import java.util.Collections;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.resource.JavaScriptResourceReference;

public final class CmsHeaderItem extends HeaderItem {

    private static final CmsHeaderItem INSTANCE = new CmsHeaderItem();

    private CmsHeaderItem() {
    }

    public static CmsHeaderItem get() {
        return INSTANCE;
    }

    @Override
    public Iterable<?> getRenderTokens() {
        return Collections.singleton("hippo-cms");
    }

    @Override
    public void render(final Response response) {
        JavaScriptHeaderItem.forReference(new JavaScriptResourceReference(CmsHeaderItem.class, "cms.js")).render(response);
    }
}
