// Stand-in for the host system that loads the product's modules: starts the repository with its content, registers
// the host services, starts the modules in the order their required services allow, and serves their REST resources.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.DispatcherType;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.wpm.WpmServicesExposer;
import com.talvovia.cms7.services.wpm.project.ProjectServiceModule;
import com.talvovia.cms7.services.wpm.project.jaxrs.ChannelsServiceModule;
import com.talvovia.cms7.services.wpm.project.jaxrs.ProjectsServiceModule;
import com.talvovia.cms7.services.wpm.project.observation.WpmListenersModule;
import com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowImpl;
import com.talvovia.repository.wpm.project.migrator.ProjectBusinessKeyMigrator;
import com.talvovia.repository.wpm.project.migrator.ProjectIdToBranchesMigrator;
import com.talvovia.repository.wpm.project.migrator.ProjectStateMigrator;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cm.engine.migrator.ConfigurationMigrator;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;
import org.talvovia.cms7.services.eventbus.HippoEventBus;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.observation.CmsEventDispatcherService;
import org.talvovia.repository.jaxrs.api.JsonResourceServiceModule;
import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.modules.DaemonModule;
import org.talvovia.repository.modules.RequiresService;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.talvovia.repository.security.SecurityService;

public final class Host {

    private static final Logger log = LoggerFactory.getLogger(Host.class);

    static final String[] PRIVILEGES = {"hippo:project-admin", "hippo:project-editor", "hippo:project-viewer",
            "hippo:channel-viewer", "hippo:targeting-viewer", "hippo:targeting-editor"};

    /**
     * The REST address of each module that publishes a resource, below /cms/ws.
     */
    private static final Map<Class<?>, String> ADDRESSES = Map.of(
            ProjectsServiceModule.class, "projects",
            ChannelsServiceModule.class, "channels");

    private final InMemoryRepository repository;
    private final org.eclipse.jetty.server.Server server;
    private final Bus bus;
    private final RequestSessions requestSessions;
    private final List<DaemonModule> started = new ArrayList<>();
    private final Map<JsonResourceServiceModule, Server> published = new HashMap<>();
    private final List<Runnable> stops = new ArrayList<>();
    private final TargetingAddon targeting;

    private Host(final int port) throws Exception {
        repository = new InMemoryRepository();
        repository.registerNodeTypes("/standin/host.cnd", "/hippowpm/hippowpm.cnd", "/targeting/targeting.cnd");
        final Session system = repository.loginAdmin();
        try {
            registerPrivileges(system);
            importXml(system, "/", "/standin/configuration.xml");
            importXml(system, "/", "/standin/hst.xml");
            importXml(system, Site.CONFIGURATION + "/hst:workspace/hst:containers/home/main", "/standin/banner.xml");
            importXml(system, Site.CONFIGURATION + "-preview/hst:workspace/hst:containers/home/main", "/standin/banner.xml");
            importXml(system, "/", "/standin/content.xml");
            importXml(system, "/", "/standin/legacy-projects.xml");
            runMigrators(system, new ProjectStateMigrator());
            bootstrap(system, "/", "/hippowpm/hippowpm.xml");
            importXml(system, "/hippo:configuration/hippo:translations", "/hippowpm/translations.xml");
            importXml(system, "/hippo:configuration/hippo:translations", "/targeting/continents.xml");
            bootstrap(system, "/", "/targeting/targeting.xml");
            bootstrap(system, "/hippo:configuration", "/targeting/frontend.xml");
            importXml(system, "/targeting:targeting", "/standin/personas.xml");
            importXml(system, "/targeting:targeting", "/standin/alteregos.xml");
            applySecurity(system);
        } finally {
            system.logout();
        }
        registerHostServices();
        targeting = new TargetingAddon(repository, TargetingObjectMapper.create());
        stops.add(targeting::stop);

        bus = BusFactory.newInstance().createBus();
        requestSessions = new RequestSessions(repository);
        server = new org.eclipse.jetty.server.Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(requestSessions), "/cms/ws/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        final CXFNonSpringServlet cxf = new CXFNonSpringServlet();
        cxf.setBus(bus);
        context.addServlet(new ServletHolder(cxf), "/cms/ws/*");
        context.addServlet(new ServletHolder(new Site(repository, targeting.getTargetingService(), new ObjectMapper(), Site.CONFIGURATION)), "/site/*");
        context.addFilter(new FilterHolder(requestSessions), "/cms/preview/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Site(repository, targeting.getTargetingService(), new ObjectMapper(),
                Site.CONFIGURATION + "-preview")), "/cms/preview/*");
        final HippoWebappContext site = new HippoWebappContext(HippoWebappContext.Type.SITE);
        HippoWebappContextRegistry.get().register(site);
        stops.add(() -> HippoWebappContextRegistry.get().unregister(site));
        new TargetingRest(repository, targeting, context, stops);
        serveCms(context);
        server.setHandler(context);
        server.start();

        JsonResourceServiceModule.setPublisher(new JsonResourceServiceModule.ResourcePublisher() {
            public void publish(final JsonResourceServiceModule module) {
                publishResource(module);
            }

            public void unpublish(final JsonResourceServiceModule module) {
                final Server endpoint = published.remove(module);
                if (endpoint != null) {
                    endpoint.destroy();
                }
            }
        });
        publish("/documents", new DocumentWorkflowResource(requestSessions));
        startModules(new ProjectServiceModule(), new WpmListenersModule(), new WpmServicesExposer(),
                new ProjectsServiceModule(), new ChannelsServiceModule());
        final Session migration = repository.loginAdmin();
        try {
            runMigrators(migration, new ProjectBusinessKeyMigrator(), new ProjectIdToBranchesMigrator());
        } finally {
            migration.logout();
        }
        log.info("Serving on http://localhost:{}/cms/ws/projects/ and http://localhost:{}/site/", getPort(), getPort());
    }

    /**
     * The CMS UI under /cms/ (its page, the channel editor and Wicket's own URLs), and the script libraries' web jars under /webjars/.
     */
    private void serveCms(final ServletContextHandler context) throws IOException {
        final FilterHolder sessions = new FilterHolder(requestSessions);
        final FilterHolder wicket = new FilterHolder(new WicketFilter(new Cms(requestSessions)));
        wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/cms/*");
        for (String path : new String[]{"/cms/", "/cms/wicket/*", "/cms/channeleditor"}) {
            context.addFilter(sessions, path, java.util.EnumSet.of(DispatcherType.REQUEST));
            context.addFilter(wicket, path, java.util.EnumSet.of(DispatcherType.REQUEST));
        }
        final List<Resource> webjars = new ArrayList<>();
        for (java.net.URL url : java.util.Collections.list(Host.class.getClassLoader().getResources("META-INF/resources"))) {
            webjars.add(Resource.newResource(url));
        }
        context.setBaseResource(new ResourceCollection(webjars.toArray(new Resource[0])));
        final ServletHolder files = new ServletHolder(new DefaultServlet());
        files.setInitParameter("dirAllowed", "false");
        context.addServlet(files, "/webjars/*");
    }

    public static Host start(final int port) throws Exception {
        return new Host(port);
    }

    public static void main(final String[] args) throws Exception {
        final Host host = start(Integer.getInteger("port", 8080));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.server.join();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public InMemoryRepository getRepository() {
        return repository;
    }

    public TargetingAddon getTargeting() {
        return targeting;
    }

    public synchronized void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).shutdown();
        }
        started.clear();
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Stopping the server failed", e);
        }
        bus.shutdown(true);
        stops.forEach(Runnable::run);
        stops.clear();
        repository.close();
    }

    private static void registerPrivileges(final Session session) throws RepositoryException {
        final javax.jcr.security.Privilege[] existing = session.getAccessControlManager().getSupportedPrivileges("/");
        final List<String> names = new ArrayList<>();
        Arrays.stream(existing).forEach(privilege -> names.add(privilege.getName()));
        for (String privilege : PRIVILEGES) {
            if (!names.contains(privilege)) {
                ((JackrabbitWorkspace) session.getWorkspace()).getPrivilegeManager().registerPrivilege(privilege, false, new String[0]);
            }
        }
    }

    private static void importXml(final Session session, final String parent, final String resource) throws IOException, RepositoryException {
        try (InputStream xml = Host.class.getResourceAsStream(resource)) {
            session.importXML(parent, xml, ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        }
        session.save();
    }

    /**
     * Imports configuration as the host bootstraps it: what exists already is kept, only missing
     * nodes below the file's root are added.
     */
    private static void bootstrap(final Session session, final String parent, final String resource) throws IOException, RepositoryException {
        final Node scratch = session.getRootNode().addNode("bootstrap-" + UUID.randomUUID());
        session.save();
        importXml(session, scratch.getPath(), resource);
        final Node imported = scratch.getNodes().nextNode();
        final Node target = session.getNode(parent);
        if (!target.hasNode(imported.getName())) {
            session.move(imported.getPath(), target.getPath() + (parent.endsWith("/") ? "" : "/") + imported.getName());
        } else {
            final Node existing = target.getNode(imported.getName());
            for (Node child : new NodeIterable(imported.getNodes())) {
                if (!existing.hasNode(child.getName())) {
                    session.move(child.getPath(), existing.getPath() + "/" + child.getName());
                }
            }
        }
        scratch.remove();
        session.save();
    }

    private static void runMigrators(final Session session, final ConfigurationMigrator... migrators) throws RepositoryException {
        for (ConfigurationMigrator migrator : migrators) {
            migrator.migrate(session, null, false);
        }
    }

    /**
     * Creates a repository user for every user of the configuration and a group for every group, and
     * grants the privileges of each domain on its path to its groups and users.
     */
    private static void applySecurity(final Session session) throws RepositoryException {
        final UserManager users = ((JackrabbitSession) session).getUserManager();
        final Map<String, Principal> principals = new LinkedHashMap<>();
        for (Node user : new NodeIterable(session.getNode("/hippo:configuration/hippo:users").getNodes())) {
            Authorizable authorizable = users.getAuthorizable(user.getName());
            if (authorizable == null) {
                final String password = JcrUtils.getStringProperty(user, "hipposys:password", UUID.randomUUID().toString());
                authorizable = users.createUser(user.getName(), password);
            }
            principals.put("user:" + user.getName(), authorizable.getPrincipal());
        }
        for (Node groupNode : new NodeIterable(session.getNode("/hippo:configuration/hippo:groups").getNodes())) {
            final Group group = users.createGroup("group-" + groupNode.getName());
            for (String member : JcrUtils.getMultipleStringProperty(groupNode, "hipposys:members", new String[0])) {
                final Authorizable user = users.getAuthorizable(member);
                if (user != null) {
                    group.addMember(user);
                }
            }
            principals.put("group:" + groupNode.getName(), group.getPrincipal());
        }
        session.save();
        for (Node domain : new NodeIterable(session.getNode("/hippo:configuration/hippo:domains").getNodes())) {
            final String path = JcrUtils.getStringProperty(domain, "hipposys:path", "/");
            final String[] privileges = JcrUtils.getMultipleStringProperty(domain, "hipposys:privileges", new String[0]);
            final List<String> grantees = new ArrayList<>();
            Arrays.stream(JcrUtils.getMultipleStringProperty(domain, "hipposys:groups", new String[0])).forEach(g -> grantees.add("group:" + g));
            Arrays.stream(JcrUtils.getMultipleStringProperty(domain, "hipposys:users", new String[0])).forEach(u -> grantees.add("user:" + u));
            for (String grantee : grantees) {
                final Principal principal = principals.get(grantee);
                if (principal != null && session.nodeExists(path)) {
                    AccessControlUtils.addAccessControlEntry(session, path, principal, privileges, true);
                }
            }
        }
        session.save();
    }

    private void registerHostServices() throws RepositoryException {
        register(new InMemoryLockManager(), LockManager.class);
        final RepositorySchedulerImpl scheduler = new RepositorySchedulerImpl(repository);
        stops.add(scheduler::shutdown);
        register(scheduler, RepositoryScheduler.class);
        register(new RepositoryLocalizationService(repository.loginAdmin()), LocalizationService.class);
        register(new RepositorySecurityService(repository.loginAdmin()), SecurityService.class);
        register(new LocalHippoEventBus(), HippoEventBus.class);
        register(new LoggingCmsEventDispatcher(), CmsEventDispatcherService.class);
        register(new RepositoryChannelService(repository), EnterpriseChannelService.class);
        register(new ReviewProcessService(), ExternalProcessService.class);
        RepositoryWorkflowManager.setDocumentWorkflowClass(WpmDocumentWorkflowImpl.class);
    }

    private <T> void register(final T service, final Class<T> type) {
        HippoServiceRegistry.register(service, type);
        stops.add(() -> HippoServiceRegistry.unregister(service, type));
    }

    /**
     * Starts each module once all services it requires are registered, with a system session of its own.
     */
    private void startModules(final DaemonModule... modules) throws Exception {
        final List<DaemonModule> waiting = new ArrayList<>(Arrays.asList(modules));
        while (!waiting.isEmpty()) {
            final DaemonModule next = waiting.stream().filter(Host::requiredServicesRegistered).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Services required by " + waiting + " are missing"));
            waiting.remove(next);
            final Session session = repository.loginAdmin();
            stops.add(session::logout);
            next.initialize(HippoSessions.wrap(session));
            started.add(next);
        }
    }

    private static boolean requiredServicesRegistered(final DaemonModule module) {
        final RequiresService requires = module.getClass().getAnnotation(RequiresService.class);
        return requires == null || Arrays.stream(requires.types()).allMatch(type -> HippoServiceRegistry.getService(type) != null);
    }

    private void publishResource(final JsonResourceServiceModule module) {
        published.put(module, publish("/" + ADDRESSES.get(module.getClass()), module.createRestResource(requestSessions)));
    }

    private Server publish(final String address, final Object resource) {
        final JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setAddress(address);
        factory.setServiceBean(resource);
        factory.setProvider(new JacksonJsonProvider(new ObjectMapper()));
        return factory.create();
    }
}
