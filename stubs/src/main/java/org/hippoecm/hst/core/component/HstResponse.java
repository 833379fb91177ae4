// Stand-in for the host's delivery-tier component response.
package org.hippoecm.hst.core.component;

import javax.servlet.http.HttpServletResponse;

public interface HstResponse extends HttpServletResponse {
}
