// Stand-in for the host's REST request handling: each request under /cms runs as the repository user of its HTTP
// Basic credentials, with a system session beside it; both are logged out when the request ends.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talvovia.repository.jaxrs.api.SessionRequestContextProvider;

public class RequestSessions implements Filter, SessionRequestContextProvider {

    static final String USER_SESSION = RequestSessions.class.getName() + ".user";
    static final String SYSTEM_SESSION = RequestSessions.class.getName() + ".system";

    private final InMemoryRepository repository;
    private final boolean anonymousAllowed;

    public RequestSessions(final InMemoryRepository repository) {
        this(repository, false);
    }

    /**
     * @param anonymousAllowed whether a request without credentials passes on, with no sessions
     */
    public RequestSessions(final InMemoryRepository repository, final boolean anonymousAllowed) {
        this.repository = repository;
        this.anonymousAllowed = anonymousAllowed;
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        final String authorization = request.getHeader("Authorization");
        Session user = null;
        Session system = null;
        if (authorization == null && anonymousAllowed) {
            chain.doFilter(request, response);
            return;
        }
        try {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                throw new LoginException("No credentials");
            }
            final String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            final int colon = credentials.indexOf(':');
            if (colon < 0) {
                throw new LoginException("Malformed credentials");
            }
            user = repository.login(credentials.substring(0, colon), credentials.substring(colon + 1));
            system = repository.loginAdmin();
        } catch (LoginException | IllegalArgumentException e) {
            if (user != null) {
                user.logout();
            }
            response.setHeader("WWW-Authenticate", "Basic realm=\"cms\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        } catch (RepositoryException e) {
            throw new ServletException(e);
        }
        try {
            request.setAttribute(USER_SESSION, HippoSessions.wrap(user));
            request.setAttribute(SYSTEM_SESSION, HippoSessions.wrap(system));
            chain.doFilter(request, response);
        } finally {
            user.logout();
            system.logout();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public Session getJcrSession(final HttpServletRequest request) {
        return (Session) request.getAttribute(USER_SESSION);
    }

    @Override
    public Session getSystemSession(final HttpServletRequest request) {
        return (Session) request.getAttribute(SYSTEM_SESSION);
    }

    @Override
    public Locale getLocale(final HttpServletRequest request) {
        // Without an Accept-Language header this gives English, where the servlet API's
        // request.getLocale() alone would give the server's default locale.
        return request.getHeader("Accept-Language") == null ? Locale.ENGLISH : request.getLocale();
    }

    @Override
    public String getFarthestRequestHost(final HttpServletRequest request) {
        final String forwarded = request.getHeader("X-Forwarded-Host");
        return forwarded != null ? forwarded.split(",")[0].trim().split(":")[0] : request.getServerName();
    }
}
