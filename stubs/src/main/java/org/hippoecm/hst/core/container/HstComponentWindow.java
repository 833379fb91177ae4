// Stand-in for the host's delivery-tier component window: the window that renders one page component.
package org.hippoecm.hst.core.container;

public interface HstComponentWindow {
}
