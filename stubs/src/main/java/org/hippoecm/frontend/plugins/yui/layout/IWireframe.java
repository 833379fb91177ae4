// Stand-in for the host's CMS layout wireframe: the layout of a part of the CMS page, with the header item that sets it up.
package org.hippoecm.frontend.plugins.yui.layout;

import org.apache.wicket.markup.head.HeaderItem;

public interface IWireframe {

    boolean isRendered();

    HeaderItem getHeaderItem();
}
