// Stand-in for the host's CMS error panel: shows a message in place of a screen that cannot work.
package org.hippoecm.frontend.perspectives.common;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class ErrorMessagePanel extends Label {

    public ErrorMessagePanel(final String id, final IModel<String> message) {
        super(id, message);
    }
}
