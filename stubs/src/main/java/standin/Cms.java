// Stand-in for the host's CMS web application: a Wicket application under /cms/, each request as the repository user of its HTTP Basic credentials.
package standin;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.IRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;
import org.hippoecm.frontend.session.UserSession;

/**
 * Runs in deployment mode. The user session holds the repository session of the current request (opened
 * by {@link RequestSessions}, which runs before the application) and the request's locale.
 */
public class Cms extends WebApplication {

    private final RequestSessions sessions;

    public Cms(final RequestSessions sessions) {
        this.sessions = sessions;
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return CmsPage.class;
    }

    @Override
    public RuntimeConfigurationType getConfigurationType() {
        return RuntimeConfigurationType.DEPLOYMENT;
    }

    @Override
    protected void init() {
        super.init();
        getMarkupSettings().setStripWicketTags(true);
        // Ext JS builds styles and scripts at run time, which a content security policy would block.
        getCspSettings().blocking().disabled();
        mountPage("/channeleditor", ChannelEditorPage.class);
        getRequestCycleListeners().add(new IRequestCycleListener() {
            @Override
            public void onBeginRequest(final RequestCycle cycle) {
                final HttpServletRequest request = (HttpServletRequest) cycle.getRequest().getContainerRequest();
                final UserSession session = (UserSession) Session.get();
                session.setJcrSession(sessions.getJcrSession(request));
                session.setLocale(sessions.getLocale(request));
            }
        });
    }

    @Override
    public Session newSession(final Request request, final Response response) {
        return new UserSession(request, sessions.getJcrSession((HttpServletRequest) request.getContainerRequest()));
    }
}
