/*
 * Builds Elasticsearch-backed targeting stores from a JSON configuration bean. initialize must run
 * first. It takes the ElasticSource from JNDI unless one was set beforehand, then validates it,
 * parses the optional cron expression and turns the locations into the host set used for
 * preemptive authentication. After that, createVisitStore and createStoreStateMonitor each get
 * their own Jest client from createClient, and scheduleVisitCleanup registers an expiration job
 * with the shared JobScheduler. Requests for visitor, request-log and statistics stores always end
 * in an exception.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.AbstractDataStoreFactory;
import com.talvovia.cms7.targeting.storage.CronJob;
import com.talvovia.cms7.targeting.storage.DataExpirationEnabledStore;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.FixedDelayJob;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;
import com.talvovia.cms7.targeting.storage.StoreStateMonitor;
import com.talvovia.cms7.targeting.storage.VisitStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.JestResult;
import io.searchbox.client.config.HttpClientConfig;
import io.searchbox.indices.Stats;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.http.HttpHost;
import org.hippoecm.hst.site.HstServices;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;

/**
 * A factory to create data stores that are backed by a Elasticsearch index.
 *
 * A datasource is configured via a JNDI configuration variable:
 *
 * <pre>
 *   {@code<Environment name="datasource/elastic_targeting" type="java.lang.String" value="JSON_GOES_HERE" />}
 * </pre>
 *
 * Where JSON_GOES_HERE is the JSON representation of the {@link ElasticSource} class.
 *
 * Example 1: Using aliases
 *
 * <pre>
 * <code>
 *   {
 *     'aliasName': 'v1-targeting-alias',
 *     'templateName': 'v1-targeting',
 *     'locations': ['http://localhost:9200'],
 *     'discoveryIntervalSeconds': 0,
 *     'maxConnections': 20,
 *     'maxAgeDays': 397
 *   }
 * </code>
 * </pre>
 *
 * Example 2: Using an index
 *
 * <pre>
 * <code>
 *   {
 *     'indexName': 'targeting-index',
 *     'locations': ['http://localhost:9200'],
 *     'discoveryIntervalSeconds': 0,
 *     'maxConnections': 20,
 *     'maxAgeDays': 397
 *   }
 * </code>
 * </pre>
 *
 * Example 3: Using aliases and a random Elastic node (e.g: https://elastic-balancer.example)
 *
 * <pre>
 * <code>
 *   {
 *     'aliasName': 'v1-targeting-alias',
 *     'templateName': 'v1-targeting',
 *     'locations': ['http://elastic-balancer.example'],
 *     'discoveryIntervalSeconds': -1,
 *     'maxConnections': 20,
 *     'maxAgeDays': 397
 *   }
 * </code>
 * </pre>
 *
 * *aliasName, templateName, indexName  mutually exclusive and one must be defined.
 * *locations, dataSource - mandatory.
 * *maxConnections - optional.
 * *discoveryIntervalSeconds - optional. A discovery interval of 0 or less means that discovery should be disabled.
 *       Useful if 'locations' point to a single host that is behind a load balancer.
 * *maxAgeDays - optional. Number of days of visit data to keep. Defaults to 365+32=397
 * *cleanupJobCronTrigger - optional. Execute the cleanup job on a cron schedule instead of as a fixed delay
 */
public class ElasticStoreFactory extends AbstractDataStoreFactory {

    static final Logger log = LoggerFactory.getLogger(ElasticStoreFactory.class);

    /**
     * Property holding the JNDI name of the environment entry that contains the JSON configuration
     */
    public static final String DATA_SOURCE_PROP = "dataSource";

    /**
     * Package-private, so a caller in this package can set it before initialize, which then skips
     * the JNDI lookup. Every create and schedule method reads it, so all of them require
     * initialize to have completed.
     */
    ElasticSource elasticSource;
    /**
     * Scheme, host and port of each configured location, built once in initialize. createClient
     * reads it only when credentials are set, and it stays null until initialize succeeds.
     */
    private Collection<HttpHost> authHosts;
    /**
     * Stays null unless the configuration has a cron expression. scheduleVisitCleanup uses it to
     * choose between a cron job and a fixed-delay job.
     */
    private Trigger cleanupJobCronTrigger;

    @Override
    public void initialize(Map<String, Object> properties) throws DataStoreCreationException {
        super.initialize(properties);

        if (elasticSource == null) {
            // config isn't pre-populated: looking it up from JNDI
            elasticSource = lookupElasticSource(properties);
        }

        // Exactly one mode must be configured: indexName alone, or aliasName together with
        // templateName. For example, aliasName without templateName fails with "templateName
        // missing", and indexName plus aliasName fails at the first check.
        if (elasticSource.getIndexName() != null) {
            if (elasticSource.getAliasName() != null || elasticSource.getTemplateName() != null) {
                throw new DataStoreCreationException("You cannot set aliasName or templateName if indexName is set");
            }
        } else {
            if (elasticSource.getAliasName() == null) {
                throw new DataStoreCreationException("Cannot create Elastic Store because aliasName missing.");
            }
            if (elasticSource.getTemplateName() == null) {
                throw new DataStoreCreationException("Cannot create Elastic Store because templateName missing.");
            }
        }
        // An empty list is rejected as well as a missing one, so createClient always has at least
        // one server.
        if (elasticSource.getLocations() == null || elasticSource.getLocations().isEmpty()) {
            throw new DataStoreCreationException("Cannot create Elastic Store because at least 1 location is required.");
        }

        if (elasticSource.getCleanupJobCronTrigger() != null) {
            // Spring's CronTrigger parses the expression right away, so an invalid expression
            // throws IllegalArgumentException here. It is outside the try below and is not
            // converted to DataStoreCreationException.
            this.cleanupJobCronTrigger = new CronTrigger(elasticSource.getCleanupJobCronTrigger());
        }

        try {
            authHosts = elasticSource.getLocations()
                    .stream()
                    .map(URI::create)
                    .map(uri -> new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()))
                    .collect(Collectors.toSet());
        } catch (IllegalArgumentException e) {
            String message = String.format("Failed to initialize %s: property '%s' has incorrect format because one " +
                            "of the locations is an invalid URI: %s",
                    ElasticStoreFactory.class.getSimpleName(), "locations", elasticSource.getLocations());
            throw new DataStoreCreationException(message);
        }
    }

    /**
     * Each returned monitor owns one client for its whole life, and destroy releases that client.
     */
    public StoreStateMonitor createStoreStateMonitor() {
        return new StoreStateMonitor() {
            // Created when the monitor is instantiated, using the configuration as it stands at
            // that moment.
            private final JestClient client = createClient();

            public boolean isUp() {
                // The stats request targets the configured index, or else the alias.
                final String index = elasticSource.getIndexName() != null ? elasticSource.getIndexName() : elasticSource.getAliasName();
                // An index stats request is used as a cheap probe of whether the index or alias is
                // reachable and exists.
                final Stats stats = new Stats.Builder().addIndex(index).build();
                String errorMsg = null;
                // Both an unsuccessful response and any thrown exception fall through to the
                // warning and return false, so isUp never propagates an error.
                try {
                    JestResult result = client.execute(stats);
                    if (result.isSucceeded()) {
                        return true;
                    } else {
                        errorMsg = result.getErrorMessage();
                    }

                } catch (Exception e) {
                    errorMsg = e.getMessage();
                }
                log.warn("Cannot connect to Elasticsearch index {}: {}", index, errorMsg);
                return false;
            }

            public void destroy() {
                client.shutdownClient();
            }
        };
    }

    @Override
    public VisitorStore createVisitorStore(ObjectMapper objectMapper) throws DataStoreCreationException {
        // Always throws, so this factory never supplies a visitor store, and the matching cleanup
        // scheduler below has nothing to do.
        throw new IllegalArgumentException("The ElasticVisitorStore has been removed in version 11.2: update the " +
                "targeting:requestlog datastores configuration to use the DelegatingSqlStoreFactory instead!");
    }

    /**
     * Intentionally empty because no visitor store is ever created here.
     */
    @Override
    public void scheduleVisitorCleanup(VisitorStore visitorStore) {
    }

    @Override
    public RequestLogStore createRequestLogStore(ObjectMapper objectMapper) throws DataStoreCreationException {
        // Always throws, so no request-log store comes from this factory.
        throw new IllegalArgumentException("The ElasticRequestLogStore has been removed in version 11.2: update the " +
                "targeting:requestlog datastores configuration to use the DelegatingSqlStoreFactory instead!");
    }

    /**
     * Intentionally empty because no request-log store is ever created here.
     */
    @Override
    public void scheduleRequestLogCleanup(RequestLogStore requestLogStore) {
    }

    @Override
    public VisitStore createVisitStore(ObjectMapper mapper) throws DataStoreCreationException {
        // Every visit store gets a newly created client of its own, separate from the monitor's
        // client.
        JestClient client = createClient();
        // Alias mode passes the template and alias names, and index mode passes only the index
        // name. After initialize's validation exactly one of these predicates is true, so the
        // final throw is reached only if the configuration was not validated.
        if (elasticSource.isAliasBased()) {
            return new ElasticVisitStore(mapper, client, elasticSource.getTemplateName(),
                    elasticSource.getAliasName(), elasticSource.getMaxAgeDays());
        } else if (elasticSource.isIndexBased()) {
            return new ElasticVisitStore(mapper, client, elasticSource.getIndexName(), elasticSource.getMaxAgeDays());
        }

        throw new DataStoreCreationException("Unable to decide which constructor to use");
    }

    @Override
    public void scheduleVisitCleanup(VisitStore visitStore) {
        // A maxAgeDays of 0 or less schedules no cleanup, so visit data is then kept indefinitely.
        if (elasticSource.maxAgeDays > 0) {
            final JobScheduler jobScheduler = JobScheduler.lookup(HstServices.getComponentManager());
            if (cleanupJobCronTrigger == null) {
                // default delete job interval when not using cron trigger is 1 hour
                jobScheduler.addJob(new FixedDelayJob(
                        visitStore.getExpirationJobName(),
                        ((DataExpirationEnabledStore)visitStore)::deleteExpired, 10000L, Duration.ofHours(1).toMillis()));
            } else {
                // The same deleteExpired task and job name are used, with timing taken from the
                // parsed cron trigger instead.
                jobScheduler.addJob(new CronJob(
                        visitStore.getExpirationJobName(),
                        ((DataExpirationEnabledStore)visitStore)::deleteExpired,
                        cleanupJobCronTrigger));
            }
        }
    }

    /**
     * Builds an independent client on each call, and callers own its shutdown. Both the per-route
     * and total connection limits equal maxConnections, and the read timeout is 30 seconds (30,000
     * ms).
     */
    public JestClient createClient() {
        HttpClientConfig.Builder httpClientConfig = new HttpClientConfig.Builder(elasticSource.getLocations()).multiThreaded(true)
                .defaultMaxTotalConnectionPerRoute(elasticSource.getMaxConnections())
                .readTimeout((int) TimeUnit.SECONDS.toMillis(30))
                .maxTotalConnection(elasticSource.getMaxConnections());
        // A null interval leaves the Jest default for discovery untouched. A positive value such
        // as 60 enables node discovery every 60 seconds, and 0 or any negative value explicitly
        // disables it.
        if (elasticSource.getDiscoveryIntervalSeconds() != null) {
            if (elasticSource.getDiscoveryIntervalSeconds() > 0) {
                httpClientConfig.discoveryEnabled(true).discoveryFrequency(elasticSource.getDiscoveryIntervalSeconds(),
                        TimeUnit.SECONDS);
            } else {
                httpClientConfig.discoveryEnabled(false);
            }
        }
        // Credentials are applied only when both username and password are present. Preemptive
        // auth is registered for every host in authHosts, so initialize must have run.
        if (elasticSource.getUsername() != null && elasticSource.getPassword() != null) {
            httpClientConfig.defaultCredentials(elasticSource.getUsername(), elasticSource.getPassword());
            authHosts.forEach(httpClientConfig::setPreemptiveAuth);
        }
        JestClientFactory factory = new JestClientFactory();
        factory.setHttpClientConfig(httpClientConfig.build());
        return factory.getObject();
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        // Always throws, so statistics must come from a different store factory.
        throw new DataStoreCreationException("Elastic search storage does not support statistics");
    }

    /**
     * The dataSource property value (via toString) is the JNDI name, resolved relative to
     * java:comp/env. For example, "datasource/elastic_targeting" resolves
     * java:comp/env/datasource/elastic_targeting.
     */
    ElasticSource lookupElasticSource(Map<String, Object> properties) throws DataStoreCreationException {
        if (!properties.containsKey(DATA_SOURCE_PROP)) {
            throw new DataStoreCreationException("Missing required property '" + DATA_SOURCE_PROP + "'");
        }

        String dataSourceName = properties.get(DATA_SOURCE_PROP).toString();
        try {
            Context initialContext = new InitialContext();
            Context envContext = (Context)initialContext.lookup("java:comp/env");

            // The entry must be a String, otherwise the cast throws ClassCastException, which
            // neither catch handles.
            String targetingDSConfig = (String)envContext.lookup(dataSourceName);

            ObjectMapper mapper = new ObjectMapper();
            // Accepting single quotes lets configurations written like the class examples parse
            // without escaping double quotes inside the JNDI value.
            mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            // Jackson binds properties through the setters below. By default an unknown property
            // fails with an IOException subtype, which is reported as a parse error.
            return mapper.readValue(targetingDSConfig, ElasticSource.class);
        } catch (NamingException e) {
            throw new DataStoreCreationException("Failed to lookup Elastic Store DataSource: " +  dataSourceName, e);
        } catch (IOException io) {
            String message = String.format("The string defined by JNDI resource %s could not be parsed as JSON. " +
                    "Please read the documentation to see which properties are allowed and how to format the string.",
                    dataSourceName);
            throw new DataStoreCreationException(message);
        }
    }

     /**
      * Bean bound from the JSON configuration. Absent maxConnections and maxAgeDays keep their
      * defaults from ElasticStoreConstants, and absent strings stay null.
      */
     public static class ElasticSource {
        private String indexName;
        private String aliasName;
        private List<String> locations;
        private String username;
        private String password;
        private int maxConnections = ElasticStoreConstants.DEFAULT_MAX_CONNECTIONS;
        /**
         * A wrapper type, so null can mean "not configured", which is distinct from 0, which
         * disables discovery.
         */
        private Long discoveryIntervalSeconds = null;
        private String templateName;
        private int maxAgeDays = ElasticStoreConstants.DEFAULT_MAX_AGE_DAYS;
        /**
         * Raw cron expression, parsed into a Spring CronTrigger by initialize.
         */
        private String cleanupJobCronTrigger;

        boolean hasIndex() {
            return indexName != null;
        }

        boolean hasAliasAndTemplate() {
            return  aliasName != null && templateName != null;
        }

        /**
         * Both predicates are false when index and alias/template are configured together or when
         * neither is complete, which makes the two modes mutually exclusive.
         */
        boolean isIndexBased() {
            return hasIndex() && !hasAliasAndTemplate();
        }

        boolean isAliasBased() {
            return hasAliasAndTemplate() && !hasIndex();
        }

        public String getIndexName() {
            return indexName;
        }

        public void setIndexName(final String indexName) {
            this.indexName = indexName;
        }

        public String getAliasName() {
            return aliasName;
        }

        public void setAliasName(String aliasName) {
            this.aliasName = aliasName;
        }

        public List<String> getLocations() {
            return locations;
        }

        public void setLocations(List<String> locations) {
            this.locations = locations;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getMaxConnections() {
            return maxConnections;
        }

        public void setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
        }

        public Long getDiscoveryIntervalSeconds() {
            return discoveryIntervalSeconds;
        }

        public void setDiscoveryIntervalSeconds(Long discoveryIntervalSeconds) {
            this.discoveryIntervalSeconds = discoveryIntervalSeconds;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public int getMaxAgeDays() {
            return maxAgeDays;
        }

        public void setMaxAgeDays(final int maxAgeDays) {
            this.maxAgeDays = maxAgeDays;
        }

        public String getCleanupJobCronTrigger() {
            return cleanupJobCronTrigger;
        }
        public void setCleanupJobCronTrigger(final String cleanupJobCronTrigger) {
            this.cleanupJobCronTrigger = cleanupJobCronTrigger;
        }
    }
}
