// Stand-in for the host's access to what a REST request runs as: the user's repository session, a system
// session, the locale and the host the request was made for.
package org.talvovia.repository.jaxrs.api;

import java.util.Locale;

import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;

public interface SessionRequestContextProvider {

    Session getJcrSession(HttpServletRequest request);

    Session getSystemSession(HttpServletRequest request);

    Locale getLocale(HttpServletRequest request);

    String getFarthestRequestHost(HttpServletRequest request);
}
