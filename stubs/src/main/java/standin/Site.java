// Stand-in for the host's delivery tier: serves the sample channel's pages under /site/ through the targeting service, and
// the channel's preview to CMS users under /cms/preview/, as one of the page editor's global variants.
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.TargetingParameterUtil;
import com.talvovia.cms7.targeting.TargetingService;
import com.talvovia.cms7.targeting.TargetingServiceImpl;
import com.talvovia.cms7.targeting.TargetingState;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.PersonaScore;

import org.hippoecm.hst.configuration.components.HstComponentConfiguration;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.core.request.ResolvedSiteMapItem;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.hst.Channel;

/**
 * A page is the site-map item named by the first path segment ("home" for /site/); a second segment
 * names a document below the item's content path, served as the page's content bean. The page
 * lists the visitor, the persona scores and, for each component of the page's containers, its id,
 * its parameters as the targeting resolves them and the variant prefix chosen for it; a component
 * whose variant sets the hide parameter is left out. The preview ({@code ?as=<global variant>},
 * the default when absent) shows the preview configuration, scored as that variant.
 */
public class Site extends HttpServlet {

    static final String CONFIGURATION = "/hst:hst/hst:configurations/example";
    static final String CONTENT = "/content/documents/example";

    private final InMemoryRepository repository;
    private final TargetingService targetingService;
    private final ObjectMapper objectMapper;
    private final String configuration;

    public Site(final InMemoryRepository repository, final TargetingService targetingService, final ObjectMapper objectMapper,
                final String configuration) {
        this.repository = repository;
        this.targetingService = targetingService;
        this.objectMapper = objectMapper;
        this.configuration = configuration;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().replaceAll("^/+", "").split("/");
        final String page = path.length == 0 || path[0].isEmpty() ? "home" : path[0];
        try {
            final Session session = repository.loginAdmin();
            try {
                if (!session.nodeExists(configuration + "/hst:sitemap/" + page)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                final Node siteMapNode = session.getNode(configuration + "/hst:sitemap/" + page);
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
                if (!CONFIGURATION.equals(configuration)) {
                    request.setAttribute(TargetingServiceImpl.PREVIEW_AS_ATTRIBUTE, Objects.toString(request.getParameter("as"), Persona.DEFAULT_ID));
                }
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
            if (request.getAttribute(TargetingServiceImpl.PREVIEW_AS_ATTRIBUTE) != null) {
                out.println("preview as " + request.getAttribute(TargetingServiceImpl.PREVIEW_AS_ATTRIBUTE));
            }
            for (PersonaScore score : state.getProfile().getGlobalPersonaScores()) {
                out.println("persona " + score.getPersona().getId() + " " + score.getScore());
            }
            final String containers = configuration + "/hst:workspace/hst:containers/" + page;
            if (session.nodeExists(containers)) {
                for (Node container : new NodeIterable(session.getNode(containers).getNodes())) {
                    for (Node component : new NodeIterable(container.getNodes())) {
                        final String prefix = state.getProfile().getPrefixForComponent(component.getIdentifier());
                        final HstComponentConfiguration parameters = parameters(component);
                        if (!prefix.isEmpty() && "true".equals(parameters.getParameter(TargetingParameterUtil.createHideParameterName(prefix)))) {
                            continue;
                        }
                        final StringBuilder values = new StringBuilder();
                        final Set<String> names = new LinkedHashSet<>(Arrays.asList(
                                JcrUtils.getMultipleStringProperty(component, "hst:parameternames", new String[0])));
                        names.remove(TargetingParameterUtil.HIDE_PARAMETER_NAME);
                        for (String name : names) {
                            values.append(' ').append(name).append('=')
                                    .append(parameters.getParameter(TargetingParameterUtil.createPrefixedParameterName(parameters, name)));
                        }
                        out.println("component " + container.getName() + "/" + component.getName() + " id=" + component.getIdentifier()
                                + values + " prefix=" + prefix);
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

    /**
     * The component's configuration: its canonical id and its parameters, a variant's named with its prefix.
     */
    private static HstComponentConfiguration parameters(final Node component) throws RepositoryException {
        final HstComponentConfiguration parameters = new HstComponentConfiguration(component.getIdentifier());
        final String[] names = JcrUtils.getMultipleStringProperty(component, "hst:parameternames", new String[0]);
        final String[] values = JcrUtils.getMultipleStringProperty(component, "hst:parametervalues", new String[0]);
        final String[] prefixes = JcrUtils.getMultipleStringProperty(component, "hst:parameternameprefixes", new String[0]);
        for (int i = 0; i < names.length && i < values.length; i++) {
            final boolean prefixed = i < prefixes.length && !prefixes[i].isEmpty();
            parameters.getParameters().put(prefixed ? TargetingParameterUtil.createPrefixedParameterName(prefixes[i], names[i]) : names[i], values[i]);
        }
        return parameters;
    }

    private static Mount mount(final Session session) throws RepositoryException {
        final Channel channel = RepositoryChannelService.readChannels(session, "localhost").get("example");
        final Mount mount = new Mount();
        mount.setIdentifier(channel.getMountId());
        mount.setHomePage("home");
        mount.setChannel(channel);
        return mount;
    }

    /**
     * The published variant is served even for the preview, and the document's first same-named
     * variant when none is published. The HST delivery tier shows the unpublished variant in
     * preview and serves no unpublished document on the live site.
     */
    private static Node published(final Node handle) throws RepositoryException {
        for (Node variant : new NodeIterable(handle.getNodes(handle.getName()))) {
            if ("published".equals(variant.getProperty("hippostd:state").getString())) {
                return variant;
            }
        }
        return handle.getNode(handle.getName());
    }
}
