// Stand-in for the host's CMS user session: the Wicket session of a logged-in CMS user, with the user's repository session and time zone.
package org.hippoecm.frontend.session;

import java.util.TimeZone;

import javax.jcr.Session;

import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;

public class UserSession extends WebSession {

    private transient Session jcrSession;
    private TimeZone timeZone = TimeZone.getDefault();

    public UserSession(final Request request, final Session jcrSession) {
        super(request);
        this.jcrSession = jcrSession;
    }

    public static UserSession get() {
        return (UserSession) org.apache.wicket.Session.get();
    }

    public Session getJcrSession() {
        return jcrSession;
    }

    public void setJcrSession(final Session jcrSession) {
        this.jcrSession = jcrSession;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(final TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
