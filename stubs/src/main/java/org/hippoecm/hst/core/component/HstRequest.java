// Stand-in for the host's delivery-tier component request.
package org.hippoecm.hst.core.component;

import javax.servlet.http.HttpServletRequest;

public interface HstRequest extends HttpServletRequest {
}
