// Stand-in for the host's CMS REST of the targeting add-on: its resources under /cms/_targeting/ and the page editor's /cms/page-editor/.
package standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.talvovia.cms7.targeting.Invalidatable;
import com.talvovia.cms7.targeting.VisitorService;
import com.talvovia.cms7.targeting.experiments.service.ExperimentService;
import com.talvovia.cms7.targeting.templatecomposer.services.PersonaVariantsResource;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.hosting.VirtualHost;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.hippoecm.hst.pagecomposer.jaxrs.services.AbstractConfigResource;
import org.hippoecm.hst.pagecomposer.jaxrs.services.HstConfigurationService;
import org.hippoecm.hst.pagecomposer.jaxrs.services.PageComposerContextService;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.hippoecm.repository.util.NodeIterable;
import org.jsoup.safety.Safelist;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.cms7.services.htmlprocessor.HtmlProcessorService;

/**
 * The targeting resources run as the user of the request's Basic credentials, in a request context
 * on the preview mount of the sample channel; anonymous requests reach only {@code @PermitAll}
 * methods. A page-editor request names its configuration node before its path:
 * {@code /cms/page-editor/<node id or path>/-/targeting:personas/globalvariants}.
 */
final class TargetingRest {

    static final String HOST_GROUP = "dev-localhost";
    static final String RENDER_MOUNT = "org.hippoecm.hst.container.render_mount";
    /**
     * The page editor's persona variants of the targeting configuration.
     */
    static final String PERSONAS = "/cms/page-editor//targeting:targeting/targeting:personas/-/targeting:personas";

    private final Mount preview;
    private final RequestSessions sessions;

    TargetingRest(final InMemoryRepository repository, final TargetingAddon targeting, final ServletContextHandler context,
                  final List<Runnable> stops) throws RepositoryException {
        sessions = new RequestSessions(repository, true);
        preview = registerPlatform(repository, stops);
        final HtmlProcessorService html = new JsoupHtmlProcessorService(Map.of("richtext", Safelist.basic()));
        HippoServiceRegistry.register(html, HtmlProcessorService.class);
        stops.add(() -> HippoServiceRegistry.unregister(html, HtmlProcessorService.class));

        final ObjectMapper mapper = TargetingObjectMapper.create(targeting.getConfigurationService());
        final GenericApplicationContext host = new GenericApplicationContext();
        host.getBeanFactory().registerSingleton("configurationService", targeting.getConfigurationService());
        host.getBeanFactory().registerSingleton("visitorService", targeting.getVisitorService());
        host.getBeanFactory().registerSingleton("dataStoreService", targeting.getDataStoreService());
        host.getBeanFactory().registerSingleton("objectMapper", mapper);
        host.getBeanFactory().registerSingleton("repository", repository.getRepository());
        host.getBeanFactory().registerSingleton("hstConfigurationService", new HstConfigurationService());
        host.refresh();
        final ClassPathXmlApplicationContext assembly = new ClassPathXmlApplicationContext(
                new String[]{"targeting/targeting-rest.xml"}, host);
        stops.add(assembly::close);
        targeting.getTargetingService().setExperimentService(assembly.getBean(ExperimentService.class));
        targeting.getTargetingService().setCmsVisitorService(assembly.getBean("cmsVisitorService", VisitorService.class));
        invalidateOnChange(repository, assembly.getBeansOfType(Invalidatable.class).values(), stops);
        final Object[] resources = Arrays.stream(assembly.getBeanDefinitionNames())
                .map(assembly::getBean).filter(bean -> bean.getClass().isAnnotationPresent(javax.ws.rs.Path.class)).toArray();
        publish(context, "/cms/_targeting", mapper, stops, false, resources);
        final PersonaVariantsResource personaVariants = new PersonaVariantsResource();
        personaVariants.setConfigurationService(targeting.getConfigurationService());
        publish(context, "/cms/page-editor", mapper, stops, true, personaVariants, new ChannelManager());
    }

    /**
     * Drops the caches of the add-on's services when the targeting configuration changes.
     */
    private static void invalidateOnChange(final InMemoryRepository repository, final Collection<Invalidatable> caches,
                                           final List<Runnable> stops) throws RepositoryException {
        final Session session = repository.loginAdmin();
        final EventListener listener = events -> caches.forEach(Invalidatable::invalidate);
        session.getWorkspace().getObservationManager().addEventListener(listener, Event.NODE_ADDED | Event.NODE_REMOVED
                | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED, "/targeting:targeting", true, null, null, false);
        stops.add(session::logout);
    }

    /**
     * The platform's mounts of the sample channel: its live mount and its preview mount with the
     * preview configuration's site map, read again whenever the hst: configuration changes.
     */
    private static Mount registerPlatform(final InMemoryRepository repository, final List<Runnable> stops) throws RepositoryException {
        final PlatformModel platform = new PlatformModel();
        final Mount preview = readMounts(repository, platform);
        HippoServiceRegistry.register(platform, PlatformServices.class);
        stops.add(() -> HippoServiceRegistry.unregister(platform, PlatformServices.class));
        final Session observer = repository.loginAdmin();
        observer.getWorkspace().getObservationManager().addEventListener(events -> {
            try {
                readMounts(repository, platform);
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }, Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED,
                "/hst:hst", true, null, null, false);
        stops.add(observer::logout);
        return preview;
    }

    private static Mount readMounts(final InMemoryRepository repository, final PlatformModel platform) throws RepositoryException {
        final Session session = repository.loginAdmin();
        try {
            final Map<String, Channel> channels = RepositoryChannelService.readChannels(session, "localhost");
            final Channel channel = channels.get("example");
            if (channel == null) {
                platform.setMounts(HOST_GROUP, List.of());
                return null;
            }
            final VirtualHost host = new VirtualHost(HOST_GROUP, false);
            final Mount live = new Mount();
            live.setIdentifier(channel.getMountId());
            live.setChannel(channel);
            live.setVirtualHost(host);
            final Mount preview = new Mount();
            preview.setIdentifier(channel.getMountId());
            preview.setType("preview");
            preview.setHomePage("home");
            preview.setChannel(channels.get("example-preview"));
            preview.setVirtualHost(host);
            preview.setHstSite(new HstSite(Site.CONFIGURATION + "-preview"));
            if (session.nodeExists(Site.CONFIGURATION + "-preview/hst:sitemap")) {
                for (Node item : new NodeIterable(session.getNode(Site.CONFIGURATION + "-preview/hst:sitemap").getNodes())) {
                    preview.getHstSite().getSiteMap().getSiteMapItems().add(new HstSiteMapItem(item.getName()));
                }
            }
            platform.setMounts(HOST_GROUP, List.of(live, preview));
            return preview;
        } finally {
            session.logout();
        }
    }

    private void publish(final ServletContextHandler context, final String path, final ObjectMapper mapper, final List<Runnable> stops,
                         final boolean pageComposer, final Object... resources) {
        final Bus bus = BusFactory.newInstance().createBus();
        stops.add(() -> bus.shutdown(true));
        final CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        servlet.setBus(bus);
        context.addFilter(new FilterHolder(sessions), path + "/*", null);
        context.addFilter(new FilterHolder(new RequestContextFilter(pageComposer)), path + "/*", null);
        context.addServlet(new ServletHolder(servlet), path + "/*");
        final JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setAddress("/");
        factory.setServiceBeans(Arrays.asList(resources));
        factory.setProviders(Arrays.asList(new JacksonJsonProvider(mapper) {
            @Override
            protected boolean hasMatchingMediaType(final MediaType mediaType) {
                // Unlike the plain Jackson provider, which reads and writes only JSON media types
                // such as application/json or types ending in +json, this provider also accepts
                // wildcard types and anything compatible with text/html. Resources that declare or
                // are asked for HTML are therefore still read and written as JSON through the
                // given mapper.
                return mediaType == null || mediaType.isWildcardType() || mediaType.isCompatible(MediaType.TEXT_HTML_TYPE)
                        || super.hasMatchingMediaType(mediaType);
            }
        }, new PrivilegesCheck()));
        factory.create();
    }

    /**
     * Runs the request in a request context with the user's session; for the page editor, with the
     * configuration node named at the start of the path.
     */
    private final class RequestContextFilter implements Filter {

        private final boolean pageComposer;

        RequestContextFilter(final boolean pageComposer) {
            this.pageComposer = pageComposer;
        }

        public void init(final FilterConfig filterConfig) {
        }

        public void destroy() {
        }

        public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            final HstRequestContext requestContext = new HstRequestContext();
            requestContext.setServletRequest(request);
            requestContext.setSession(sessions.getJcrSession(request));
            requestContext.setResolvedMount(new ResolvedMount(preview));
            if (request.getSession(true).getAttribute(RENDER_MOUNT) == null) {
                request.getSession().setAttribute(RENDER_MOUNT, preview.getIdentifier());
            }
            final String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
            final int separator = pathInfo.indexOf("/-/");
            if (pageComposer && separator > 0) {
                final String node = pathInfo.substring(1, separator);
                final String rest = pathInfo.substring(separator + 2);
                final PageComposerContextService contextService = new PageComposerContextService(requestContext.getSession(), node);
                AbstractConfigResource.setPageComposerContextService(contextService);
                request.setAttribute(PageComposerContextService.class.getName(), contextService);
                request = new HttpServletRequestWrapper(request) {
                    public String getPathInfo() {
                        return rest;
                    }

                    public String getRequestURI() {
                        return getContextPath() + getServletPath() + rest;
                    }

                    public StringBuffer getRequestURL() {
                        final StringBuffer url = new StringBuffer(super.getRequestURL());
                        return new StringBuffer(url.substring(0, url.length() - pathInfo.length())).append(rest);
                    }
                };
            }
            request.setAttribute(HstRequestContext.class.getName(), requestContext);
            RequestContextProvider.set(requestContext);
            try {
                chain.doFilter(request, res);
            } finally {
                RequestContextProvider.set(null);
                AbstractConfigResource.setPageComposerContextService(null);
            }
        }
    }

    /**
     * Lets anonymous requests reach {@code @PermitAll} methods only, and requires the privileges of
     * {@code @PrivilegesAllowed} on its path (the request's configuration node when none is given).
     */
    private final class PrivilegesCheck implements ContainerRequestFilter {

        @Context
        private ResourceInfo resourceInfo;

        @Context
        private HttpServletRequest request;

        public void filter(final ContainerRequestContext requestContext) {
            final Method method = resourceInfo.getResourceMethod();
            final Class<?> type = resourceInfo.getResourceClass();
            if (method.isAnnotationPresent(PermitAll.class) || type.isAnnotationPresent(PermitAll.class)) {
                return;
            }
            final Session session = sessions.getJcrSession(request);
            if (session == null) {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"cms\"").build());
                return;
            }
            final PrivilegesAllowed allowed = method.isAnnotationPresent(PrivilegesAllowed.class)
                    ? method.getAnnotation(PrivilegesAllowed.class) : type.getAnnotation(PrivilegesAllowed.class);
            if (allowed == null) {
                return;
            }
            try {
                String path = allowed.absPath();
                if (path.isEmpty()) {
                    final PageComposerContextService contextService =
                            (PageComposerContextService) request.getAttribute(PageComposerContextService.class.getName());
                    final Node node = contextService == null ? null : contextService.getRequestConfigNode("nt:base");
                    path = node == null ? "/" : node.getPath();
                }
                final AccessControlManager acm = session.getAccessControlManager();
                final Privilege[] privileges = new Privilege[allowed.value().length];
                for (int i = 0; i < privileges.length; i++) {
                    privileges[i] = acm.privilegeFromName(allowed.value()[i]);
                }
                if (!session.nodeExists(path) || !acm.hasPrivileges(path, privileges)) {
                    requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
                }
            } catch (RepositoryException e) {
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
            }
        }
    }
}
