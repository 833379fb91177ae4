// Stand-in for the host's loading of the targeting add-on: the container's data sources, the add-on's components and its services joined.
package standin;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import javax.jcr.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.ConfigurationServiceImpl;
import com.talvovia.cms7.targeting.TargetingServiceImpl;
import com.talvovia.cms7.targeting.VisitorServiceImpl;
import com.talvovia.cms7.targeting.geo.GeoIPService;
import com.talvovia.cms7.targeting.storage.DataStoreServiceImpl;
import com.talvovia.cms7.targeting.storage.DelayingRetryStrategy;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.MasterLock;
import org.h2.jdbcx.JdbcDataSource;
import org.hippoecm.hst.site.HstServices;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;

/**
 * Binds {@code jdbc/targetingDS} (H2 in memory) and {@code elastic/targeting} (the Elasticsearch
 * stand-in on 127.0.0.1, port {@code -Delasticsearch.port}, default 9200) below
 * {@code java:comp/env}, registers the geo-IP table, the job scheduler and the master lock as the add-on's
 * components, and creates the targeting services from {@code /targeting:targeting}.
 */
public final class TargetingAddon {

    static final String MODULE = "com.talvovia.cms7.targeting";

    private final ConfigurationServiceImpl configurationService;
    private final DataStoreServiceImpl dataStoreService;
    private final VisitorServiceImpl visitorService;
    private final TargetingServiceImpl targetingService;
    private final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
    private final JobScheduler jobScheduler;

    public TargetingAddon(final InMemoryRepository repository, final ObjectMapper objectMapper) throws Exception {
        bindDataSources();
        taskScheduler.initialize();
        jobScheduler = new JobScheduler(taskScheduler, new ArrayList<>(), new ArrayList<>());
        HstServices.getComponentManager().registerComponent(JobScheduler.class.getName(), MODULE, jobScheduler);
        // the container creates the master lock through its non-public constructor, over the host's lock manager
        HstServices.getComponentManager().registerComponent(MasterLock.class.getName(), MODULE, BeanUtils.instantiateClass(
                MasterLock.class.getDeclaredConstructor(String.class, LockManager.class, DelayingRetryStrategy.class),
                MODULE + ".master", HippoServiceRegistry.getService(LockManager.class), DelayingRetryStrategy.exponentialDelay(1000, 2, 60000)));
        HstServices.getComponentManager().registerComponent(GeoIPService.class.getName(), MODULE,
                new GeoIPTable(TargetingAddon.class.getResourceAsStream("/standin/geoip.csv")));
        configurationService = new ConfigurationServiceImpl(repository.loginAdmin(), objectMapper);
        final Session session = repository.loginAdmin();
        try {
            dataStoreService = new DataStoreServiceImpl(session.getNode("/targeting:targeting/targeting:datastores"), objectMapper, "localhost");
        } finally {
            session.logout();
        }
        jobScheduler.startJobs();
        visitorService = new VisitorServiceImpl(configurationService, dataStoreService);
        targetingService = new TargetingServiceImpl(configurationService, visitorService, dataStoreService);
    }

    private static void bindDataSources() throws NamingException, InterruptedException {
        // Here java:comp/env is one shared in-memory context for the whole JVM, filled by rebind.
        // A servlet container gives each web application its own.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        Context env;
        try {
            env = new InitialContext().createSubcontext("java:comp/env");
        } catch (NameAlreadyBoundException e) {
            env = (Context) new InitialContext().lookup("java:comp/env");
        }
        final JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:targeting;DB_CLOSE_DELAY=-1");
        env.rebind("jdbc/targetingDS", h2);
        env.rebind("elastic/targeting", "{'indexName': 'visits', 'locations': ['" + elasticsearch() + "']}");
    }

    /**
     * The Elasticsearch stand-in's address, once it answers.
     */
    static String elasticsearch() throws InterruptedException {
        final int port = Integer.getInteger("elasticsearch.port", 9200);
        final long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("Elasticsearch did not start on port " + port, e);
                }
                Thread.sleep(500);
            }
        }
    }

    public TargetingServiceImpl getTargetingService() {
        return targetingService;
    }

    public VisitorServiceImpl getVisitorService() {
        return visitorService;
    }

    public ConfigurationServiceImpl getConfigurationService() {
        return configurationService;
    }

    public DataStoreServiceImpl getDataStoreService() {
        return dataStoreService;
    }

    public void stop() {
        jobScheduler.stopJobs();
        taskScheduler.shutdown();
        dataStoreService.destroy();
        configurationService.destroy();
    }
}
