// Stand-in for the host's delivery tier: serves the sample channel's pages under /site/ through the targeting service.
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.TargetingService;
import com.talvovia.cms7.targeting.TargetingState;
import com.talvovia.cms7.targeting.model.PersonaScore;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.core.request.ResolvedSiteMapItem;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.hst.Channel;

/**
 * A page is the site-map item named by the first path segment ("home" for /site/); a second segment
 * names a document below the item's content path, served as the page's content bean. The page
 * lists the visitor, the persona scores and, for each component of the page's containers, its id
 * and the variant prefix chosen for it.
 */
public class Site extends HttpServlet {

    static final String CONFIGURATION = "/hst:hst/hst:configurations/example";
    static final String CONTENT = "/content/documents/example";

    private final InMemoryRepository repository;
    private final TargetingService targetingService;
    private final ObjectMapper objectMapper;

    public Site(final InMemoryRepository repository, final TargetingService targetingService, final ObjectMapper objectMapper) {
        this.repository = repository;
        this.targetingService = targetingService;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().replaceAll("^/+", "").split("/");
        final String page = path.length == 0 || path[0].isEmpty() ? "home" : path[0];
        try {
            final Session session = repository.loginAdmin();
            try {
                if (!session.nodeExists(CONFIGURATION + "/hst:sitemap/" + page)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                final Node siteMapNode = session.getNode(CONFIGURATION + "/hst:sitemap/" + page);
                final HstRequestContext requestContext = new HstRequestContext();
                requestContext.setServletRequest(request);
                requestContext.setServletContext(getServletContext());
                requestContext.setSession(session);
                requestContext.setResolvedMount(new ResolvedMount(mount(session)));
                final HstSiteMapItem siteMapItem = new HstSiteMapItem(page);
                siteMapItem.setComponentConfigurationId(siteMapNode.getProperty("hst:componentconfigurationid").getString());
                requestContext.setResolvedSiteMapItem(new ResolvedSiteMapItem(siteMapItem));
                if (path.length > 1 && siteMapNode.hasProperty("hst:relativecontentpath")) {
                    final String handle = CONTENT + "/" + siteMapNode.getProperty("hst:relativecontentpath").getString() + "/" + path[1];
                    if (!session.nodeExists(handle)) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    requestContext.setContentBean(new HippoDocumentBean(published(session.getNode(handle))));
                }
                request.setAttribute(HstRequestContext.class.getName(), requestContext);
                RequestContextProvider.set(requestContext);
                try {
                    render(session, page, request, response, requestContext);
                } finally {
                    RequestContextProvider.set(null);
                }
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new IOException(e);
        }
    }

    private void render(final Session session, final String page, final HttpServletRequest request, final HttpServletResponse response,
                        final HstRequestContext requestContext) throws RepositoryException, IOException {
        final TargetingState state = targetingService.obtainTargetingState(null, request, response);
        try {
            response.setContentType("text/plain;charset=UTF-8");
            final PrintWriter out = response.getWriter();
            out.println("page " + page);
            if (state.isTracking()) {
                out.println("visitor " + state.getVisitor().getId());
                out.println("visit " + state.getVisitor().getVisitId() + (state.getVisitor().isNewVisit() ? " new" : ""));
            } else {
                out.println("not tracked");
            }
            for (PersonaScore score : state.getProfile().getGlobalPersonaScores()) {
                out.println("persona " + score.getPersona().getId() + " " + score.getScore());
            }
            final String containers = CONFIGURATION + "/hst:workspace/hst:containers/" + page;
            if (session.nodeExists(containers)) {
                for (Node container : new NodeIterable(session.getNode(containers).getNodes())) {
                    for (Node component : new NodeIterable(container.getNodes())) {
                        out.println("component " + container.getName() + "/" + component.getName() + " id=" + component.getIdentifier() + " prefix="
                                + state.getProfile().getPrefixForComponent(component.getIdentifier()));
                    }
                }
            }
            for (Map.Entry<String, ?> data : state.getProfile().getTargetingData().entrySet()) {
                out.println("data " + data.getKey() + " " + objectMapper.writeValueAsString(data.getValue()));
            }
        } finally {
            targetingService.releaseTargetingState(state, requestContext);
        }
    }

    private static Mount mount(final Session session) throws RepositoryException {
        final Channel channel = RepositoryChannelService.readChannels(session, "localhost").get("example");
        final Mount mount = new Mount();
        mount.setIdentifier(channel.getMountId());
        mount.setHomePage("home");
        mount.setChannel(channel);
        return mount;
    }

    private static Node published(final Node handle) throws RepositoryException {
        for (Node variant : new NodeIterable(handle.getNodes(handle.getName()))) {
            if ("published".equals(variant.getProperty("hippostd:state").getString())) {
                return variant;
            }
        }
        return handle.getNode(handle.getName());
    }
}
