/*
 * Integration test against an Elasticsearch server. createStore binds a JSON data source into an
 * in-memory JNDI context and initialises ElasticStoreFactory with its name, once for the class. It
 * then keeps the resulting visit store and a raw Jest client for index checks and refreshes.
 * Helpers build visits of one-minute-apart requests carrying channel and city collector data and
 * an optional variant for experiment "exp". The main test stores visits, refreshes, then checks
 * reads, aggregations, serving buckets and expiry. The other tests cover an alias-configured store
 * and refusal of an unsupported server version answered by a local HTTP server.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;

import com.sun.net.httpserver.HttpServer;
import com.talvovia.cms7.targeting.data.ExperimentVariantsImpl;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.ConversionModel;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentComponent;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.storage.Bucket;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.StoreStateMonitor;
import com.talvovia.cms7.targeting.storage.query.FacetAggregation;
import com.talvovia.cms7.targeting.storage.query.FacetValue;
import com.talvovia.cms7.targeting.storage.query.HistogramAggregation;
import com.talvovia.cms7.targeting.storage.query.HistogramValue;
import com.talvovia.cms7.targeting.storage.query.SignificantAggregation;
import com.talvovia.cms7.targeting.storage.query.SumAggregation;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;
import io.searchbox.client.JestClient;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.Refresh;
import io.searchbox.indices.aliases.AddAliasMapping;
import io.searchbox.indices.aliases.ModifyAliases;
import io.searchbox.indices.mapping.GetMapping;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ElasticsearchServer;
import standin.TargetingObjectMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticVisitStoreTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static Context env;
    private static ElasticStoreFactory factory;
    private static ElasticVisitStore store;
    private static JestClient client;

    @BeforeAll
    static void createStore() throws Exception {
        // Shared mode lets every InitialContext see the same in-memory bindings, so the factory
        // can look up what this test binds.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        env = new InitialContext().createSubcontext("java:comp/env");
        // maxAgeDays of 30 decides expiry. The 60-day-old "old" visit is deleted later, while the
        // 2-day-old "single" is kept.
        env.bind("elastic/visits", "{'indexName': 'visits-test', 'maxAgeDays': 30, 'locations': ['"
                + ElasticsearchServer.location() + "']}");
        factory = new ElasticStoreFactory();
        factory.initialize(Map.of(ElasticStoreFactory.DATA_SOURCE_PROP, "elastic/visits"));
        store = (ElasticVisitStore) factory.createVisitStore(TargetingObjectMapper.create());
        client = factory.createClient();
    }

    @AfterAll
    static void closeStore() throws Exception {
        store.destroy();
        client.shutdownClient();
        env.unbind("elastic/visits");
    }

    /**
     * Builds one request of visit visitId for visitor "visitor-" + visitId, with page as path and
     * URL suffix. The variant is recorded for "exp" only when non-null.
     */
    private static RequestLogEntryImpl request(String visitId, long time, String page, String channel, String city, String variant) {
        Map<String, Object> collectorData = new HashMap<>();
        collectorData.put("channel", channel);
        collectorData.put("city", city);
        RequestLogEntryImpl entry = new RequestLogEntryImpl("visitor-" + visitId, visitId, false, "mount", page,
                "http://localhost" + page, page, null, "agent", new Date(time), collectorData, null, false, null);
        if (variant != null) {
            entry.setExperimentSelectedVariantMap(new ExperimentVariantsImpl("exp", variant));
        }
        return entry;
    }

    /**
     * Requests are spaced 60,000 ms apart. The first becomes the entry and the last the exit, so
     * pages must be at least 1 or requests.get(0) throws.
     */
    private static Visit visit(String id, long time, int pages, String channel, String city, String variant) {
        List<RequestLogEntryImpl> requests = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            requests.add(request(id, time + i * 60_000L, "/page" + i, channel, city, variant));
        }
        return new Visit("visitor-" + id, id, requests.get(0), requests.get(pages - 1), requests, null);
    }

    /**
     * Newly stored documents are not searchable until the index is refreshed, so each check after
     * storing calls this first.
     */
    private static void refresh() throws Exception {
        client.execute(new Refresh.Builder().addIndex("visits-test").build());
    }

    @Test
    void storesQueriesServesAndExpiresVisits() throws Exception {
        // Creating the store also created the index with a mapping that uses nested fields.
        String mapping = client.execute(new GetMapping.Builder().addIndex("visits-test").build()).getJsonString();
        assertTrue(mapping.contains("\"nested\""), mapping);
        StoreStateMonitor monitor = factory.createStoreStateMonitor();
        assertTrue(monitor.isUp());
        monitor.destroy();

        long now = System.currentTimeMillis();
        // Data set: "single" with 2 web pages in Amsterdam, variant a, 2 days ago. 150 one-page
        // "bulk" visits 1 day ago: 0–99 web and 100–149 mobile, every third in Boston, even
        // indices a and odd b. Finally "old", 60 days ago, with no variant.
        store.storeVisit(visit("single", now - 2 * DAY, 2, "web", "Amsterdam", "a"));
        List<Visit> bulk = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            bulk.add(visit("bulk" + i, now - DAY, 1, i < 100 ? "web" : "mobile", i % 3 == 0 ? "Boston" : "Amsterdam",
                    i % 2 == 0 ? "a" : "b"));
        }
        store.storeVisits(bulk);
        store.storeVisit(visit("old", now - 60 * DAY, 1, "web", "Amsterdam", null));
        refresh();

        Visit read = store.getVisit("single");
        assertEquals(2, read.getLength());
        assertEquals("a", read.getRequests().get(0).getExperimentSelectedVariantMap().get("exp"));
        assertNull(store.getVisit("missing"));
        // Unknown ids are skipped, so two of the three requested visits come back.
        assertEquals(2, store.getVisits(List.of("bulk1", "bulk2", "missing")).size());

        // The last 10 days hold 151 visits, all but "old". Of these, the web filter keeps "single"
        // plus bulk 0–99, giving 101.
        VisitQuery query = new VisitQuery().after(new Date(now - 10 * DAY)).before(new Date(now))
                .equal("requests.collectorData.channel", List.of("web"));
        // Including "Tokyo" makes it appear in the facet with a zero count even though no visit
        // has it.
        FacetAggregation cities = query.facet().field("requests.collectorData.city").name("city").includes(List.of("Tokyo"));
        SignificantAggregation significant = query.significant().field("requests.collectorData.city").name("city");
        SumAggregation pages = query.sum().field("length");
        HistogramAggregation perDay = query.histogram().field("exit.timestamp").name("days");
        VisitResult result = store.execute(query.aggregate(cities).aggregate(significant).aggregate(pages).aggregate(perDay));

        assertEquals(101, result.getFilteredCount());
        assertEquals(151, result.getTotalCount());
        Map<String, Long> cityCounts = result.facet(cities).stream().collect(Collectors.toMap(FacetValue::name, FacetValue::count));
        // Boston among web bulk visits is i % 3 == 0 for i in 0–99, which is 34. Amsterdam is the
        // other 66 plus "single", giving 67.
        assertEquals(Map.of("Amsterdam", 67L, "Boston", 34L, "Tokyo", 0L), cityCounts);
        // The summed length is 2 pages of "single" plus 100 one-page web bulk visits, giving 102.
        assertEquals(102, result.sum(pages));
        Collection<HistogramValue> days = result.histogram(perDay);
        // Histogram backgrounds cover the 151 visits in the date range; foregrounds cover the 101
        // filtered ones.
        assertEquals(151, days.stream().mapToLong(HistogramValue::background).sum());
        assertEquals(101, days.stream().mapToLong(HistogramValue::foreground).sum());
        assertTrue(result.significant(significant).stream().allMatch(value -> value.backgroundCount() >= value.count()));

        // The experiment started 3 days ago, so "old" falls outside. Variant a counts "single"
        // plus the 75 even bulk visits, 76; b counts the 75 odd ones.
        List<Bucket> serving = store.getServingData(experiment(now - 3 * DAY), 10);
        assertEquals(76, serving.stream().mapToInt(bucket -> bucket.getCounts().get("a")).sum());
        assertEquals(75, serving.stream().mapToInt(bucket -> bucket.getCounts().get("b")).sum());

        store.deleteExpired();
        refresh();
        assertNull(store.getVisit("old"));
        assertEquals(2, store.getVisit("single").getLength());
    }

    @Test
    void anAliasStoreGetsAVisitWhileSeveralIndicesMatchItsSearchPattern() throws Exception {
        // Two indices share the "visits-alias-" prefix, but only the second carries the alias. The
        // alias store must still find its visit by id.
        client.execute(new CreateIndex.Builder("visits-alias-1").build());
        client.execute(new CreateIndex.Builder("visits-alias-2").build());
        client.execute(new ModifyAliases.Builder(new AddAliasMapping.Builder("visits-alias-2", "visits-alias").build()).build());
        env.rebind("elastic/alias", "{'aliasName': 'visits-alias', 'templateName': 'visits-alias', 'locations': ['"
                + ElasticsearchServer.location() + "']}");
        ElasticStoreFactory aliasFactory = new ElasticStoreFactory();
        aliasFactory.initialize(Map.of(ElasticStoreFactory.DATA_SOURCE_PROP, "elastic/alias"));
        ElasticVisitStore aliasStore = (ElasticVisitStore) aliasFactory.createVisitStore(TargetingObjectMapper.create());
        try {
            aliasStore.storeVisit(visit("aliased", System.currentTimeMillis(), 1, "web", "Amsterdam", null));
            client.execute(new Refresh.Builder().addIndex("visits-alias").build());
            assertEquals("aliased", aliasStore.getVisit("aliased").getVisitId());
        } finally {
            aliasStore.destroy();
        }
    }

    /**
     * Minimal RUNNING experiment "exp" with variants a and b and the given start time; the
     * remaining members return empty values or null.
     */
    private static Experiment experiment(long start) {
        return new Experiment() {
            public String getId() { return "exp"; }
            public ExperimentState getState() { return ExperimentState.RUNNING; }
            public long getStartTime() { return start; }
            public long getStopTime() { return 0; }
            public double[] getMu() { return new double[0]; }
            public double[][] getSigma() { return new double[0][]; }
            public Goal getGoal() { return null; }
            public ExperimentComponent getComponent() { return new ExperimentComponent("hippo-default", new ArrayList<>(List.of("a", "b"))); }
            public ConversionModel sample(Random rnd) { return null; }
        };
    }

    @Test
    void aServerOutsideTheSupportedVersionsIsRefused() throws Exception {
        // A server on a free local port answers every path with one node reporting version 6.0.0.
        // Creating a store from this data source throws ElasticVersionException, so the factory
        // checks node versions at store creation.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"nodes\":{\"n1\":{\"name\":\"n1\",\"version\":\"6.0.0\"}}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            env.rebind("elastic/newer", "{'indexName': 'visits', 'locations': ['http://127.0.0.1:" + server.getAddress().getPort() + "']}");
            ElasticStoreFactory newer = new ElasticStoreFactory();
            newer.initialize(Map.of(ElasticStoreFactory.DATA_SOURCE_PROP, "elastic/newer"));
            assertThrows(com.talvovia.cms7.targeting.storage.elastic.version.ElasticVersionException.class,
                    () -> newer.createVisitStore(TargetingObjectMapper.create()));
        } finally {
            server.stop(0);
        }
    }
}
