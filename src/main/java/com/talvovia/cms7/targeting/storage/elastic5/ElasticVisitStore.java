/*
 * Stores visits in Elasticsearch through a Jest client and reads them back. It indexes single
 * visits, and bulk-indexes many visits in evenly sized batches cut by batch. It looks visits up by
 * id, scans visits whose exit time falls in an interval, and translates a VisitQuery into a
 * search. For experiment serving counts, createQueryForExperiment picks an interval width with
 * bucketSizeMinutes and renders the FreeMarker template compiled once at class load.
 * getServingData runs that query, and getDataFromSearchResult turns the histogram buckets into
 * Bucket objects. Request building, write index choice and execution come from
 * AbstractElasticStore.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvovia.cms7.targeting.data.ExperimentVariantsImpl;
import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentComponent;
import com.talvovia.cms7.targeting.storage.Bucket;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.DataStoreException;
import com.talvovia.cms7.targeting.storage.VisitStore;
import com.talvovia.cms7.targeting.storage.elastic.mappings.StoreType;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.core.Bulk;
import io.searchbox.core.Get;
import io.searchbox.core.Index;
import io.searchbox.core.MultiGet;
import io.searchbox.core.Search;
import io.searchbox.core.SearchResult;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a {@link VisitStore} that stores information in an ElasticSearch data store.
 */
public class ElasticVisitStore extends AbstractElasticStore  implements VisitStore {

    /**
     * the default number of visits to write to elastic in a single batch
     */
    public static final int DEFAULT_BATCHSIZE = 100;
    /**
     * Candidate histogram interval widths in minutes, from one minute up to one day; they must
     * stay ascending because bucketSizeMinutes returns the first width that fits.
     */
    private static final int[] BUCKET_SIZES_IN_MINUTES = {
            1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 30, 45, 60, 120, 180, 240, 360, 720, 1440};
    /**
     * FreeMarker source for the serving query: size 0 returns no hits, only aggregations. It keeps
     * visits with a nested request whose selected-variant list holds one of the variants (and,
     * when given, the persona) and whose entry time lies in range. It then counts per variant
     * inside a date histogram whose min_doc_count 0 and extended_bounds make every interval of the
     * range appear, even an empty one. ?c prints the interval without grouping, so 1440 becomes
     * "1440m".
     */
    private static final String VARIANT_SERVINGS = "{\n" +
            "  \"query\": {\n" +
            "    \"constant_score\": {\n" +
            "      \"filter\": {\n" +
            "        \"bool\": {\n" +
            "          \"must\": [\n" +
            "             {\n" +
            "               \"nested\": {\n" +
            "                 \"path\": \"requests\",\n" +
            "                 \"query\": {\n" +
            "                   \"constant_score\": {\n" +
            "                     \"filter\": {\n" +
            "                       \"bool\": {\n" +
            "                         \"must\": [\n" +
            "                           { \"terms\": {\n" +
            "                       \"requests.experimentSelectedVariantList\": ${variants}\n" +
            "                         } }\n" +
            "<#if persona??>" +
            "                   ,{ \"term\": { \"requests.personaIdScores.id\": \"${persona?json_string}\" } }\n" +
            "</#if>" +
            "                 ]\n" +
            "                       }\n" +
            "                     }\n" +
            "                   }\n" +
            "                 }\n" +
            "               }\n" +
            "             },\n" +
            "             {\n" +
            "               \"range\": {\n" +
            "                 \"entry.timestamp\": {\n" +
            "<#if stopTime??>" +
            "                   \"lte\": \"${stopTime}\",\n" +
            "</#if>" +
            "                   \"gte\": \"${startTime}\"\n" +
            "                 }\n" +
            "               }\n" +
            "             }\n" +
            "          ]\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  },\n" +
            "  \"size\":0,\n" +
            "  \"aggregations\": {\n" +
            "     \"by_interval\": {\n" +
            "        \"date_histogram\": {\n" +
            "           \"field\": \"entry.timestamp\",\n" +
            "           \"interval\": \"${intervalMinutes?c}m\",\n" +
            "           \"min_doc_count\": 0,\n" +
            "           \"extended_bounds\": {\n" +
            "<#if stopTime??>" +
            "               \"max\": \"${stopTime}\",\n" +
            "</#if>" +
            "               \"min\": \"${startTime}\"\n" +
            "           }\n" +
            "        },\n" +
            "        \"aggregations\": {\n" +
            "           \"by_variant\": {\n" +
            "             \"terms\": {\n" +
            "               \"field\": \"requests.experimentSelectedVariantList\",\n" +
            "               \"include\": ${variants}\n" +
            "             }\n" +
            "           }\n" +
            "        }\n" +
            "     }\n" +
            "  }\n" +
            "}";


    /**
     * Compiled once when the class is initialised and shared by every call to
     * createQueryForExperiment.
     */
    private static final Template VARIANT_SERVINGS_TEMPLATE;
    static {
        final Configuration cfg = new Configuration();
        final StringTemplateLoader loader = new StringTemplateLoader();
        loader.putTemplate("variants-serving-template", VARIANT_SERVINGS);
        cfg.setTemplateLoader(loader);
        // A failure to load the in-memory template is turned into a RuntimeException, which makes
        // class initialisation fail.
        try {
            VARIANT_SERVINGS_TEMPLATE = cfg.getTemplate("variants-serving-template");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * String.format template with two %s slots, lower bound first and upper bound second, giving a
     * half-open range on exit.timestamp.
     */
    private static final String INTERVAL_QUERY_ON_EXIT_TIMESTAMP_TEMPLATE =
            "{\n" +
            "    \"query\": {\n" +
            "       \"constant_score\": {\n" +
            "         \"filter\": {\n" +
            "           \"bool\": {\n" +
            "             \"must\": [\n" +
            "                 { \"range\": {\n" +
            "                         \"exit.timestamp\": {\n" +
            "                             \"gte\": \"%s\",\n" +
            "                             \"lt\": \"%s\"\n" +
            "                         }\n" +
            "                     }\n" +
            "                 }\n" +
            "             ]\n" +
            "           }\n" +
            "         }\n" +
            "       }\n" +
            "    }\n" +
            "}\n";

    /**
     * Visits per bulk request in storeVisits; a value below 2 switches it to one request per
     * visit.
     */
    private int batchSize = DEFAULT_BATCHSIZE;

    /**
     * Create an ElasticVisitStore with indices specified through an index template.
     *
     * @param objectMapper The ObjectMapper instance used to convert to and from JSON
     * @param client the ElasticSearch Client
     * @param indexTemplate the ElasticSearch index template to create indexes from
     * @param aliasName the alias to be assigned to the different indexes
     * @param indexMaxAgeDays the maximum age for data in the indexes
     * @throws DataStoreCreationException in case the store could not be created
     */
    public ElasticVisitStore(final ObjectMapper objectMapper, final JestClient client, final String indexTemplate,
                             final String aliasName, final int indexMaxAgeDays) throws DataStoreCreationException {

        super(objectMapper, client, indexTemplate, aliasName, StoreType.VISITS_STORE, indexMaxAgeDays);
    }

    /**
     * Create an ElasticVisitStore with a single specified index.
     *
     * @param objectMapper The ObjectMapper instance used to convert to and from JSON
     * @param client the ElasticSearch Client
     * @param indexName the index to use
     * @param indexMaxAgeDays the maximum age for data in the indexes
     * @throws DataStoreCreationException in case the store could not be created
     */
    public ElasticVisitStore(final ObjectMapper objectMapper, final JestClient client, final String indexName,
                             final int indexMaxAgeDays) throws DataStoreCreationException {

        super(objectMapper, client, indexName, StoreType.VISITS_STORE, indexMaxAgeDays);
    }

    /**
     * Splits visits into the fewest batches of at most batchLimit, keeping sizes within one of
     * each other. Example: 250 visits and a limit of 100 give 250/100+1 = 3 batches, an average of
     * 83 and a remainder of 1, so the batches hold 84, 83 and 83. An exact multiple still gets the
     * extra batch: 200 with limit 100 gives 67, 67 and 66.
     */
    static Collection<Collection<Visit>> batch(Collection<Visit> visits, int batchLimit) {
        if (batchLimit < 2) {
            throw new IllegalArgumentException("Bulk limit not allowed smaller than 2");
        }
        List<Collection<Visit>> buckets = new ArrayList<>();

        // A collection that already fits is returned as the only batch, the same instance rather
        // than a copy; an empty collection yields one empty batch.
        if (visits.size() <= batchLimit) {
            buckets.add(visits);
            return buckets;
        }
        int total = visits.size();
        int numberBuckets = (total / batchLimit) + 1;
        int averageNumberPerBucket = total / numberBuckets;
        int modulo = total % numberBuckets;

        Collection<Visit> bucketVisits = null;
        for (Visit visit : visits) {
            if (bucketVisits == null) {
                bucketVisits = new ArrayList<>();
                buckets.add(bucketVisits);
            }
            bucketVisits.add(visit);
            // On reaching the average, a batch stays open for one more visit while some of the
            // remainder is left to hand out, so the first modulo batches are one larger.
            if (bucketVisits.size() == averageNumberPerBucket) {
                if (modulo == 0) {
                    bucketVisits = null;
                } else {
                    modulo--;
                }
            } else if (bucketVisits.size() == averageNumberPerBucket + 1) {
                bucketVisits = null;
            }
        }
        return buckets;
    }


    /**
     * Indexes the visit under type "visit" with the visit id as document id, so storing the same
     * id again replaces the document. Failures are only logged, never thrown.
     */
    @Override
    public void storeVisit(final Visit visit) {
        try {
            final Index.Builder builder = makeIndexBuilder("visit", visit.getVisitId(), getMapper().writeValueAsString(visit));
            final JestResult result = execute(builder.build());
            if (!result.isSucceeded()) {
                log.warn("Unable to store visit: " + result.getErrorMessage());
            }
        } catch (Exception e) {
            log.warn("Error saving visit", e);
        }
    }


    @Override
    public void storeVisits(final Collection<Visit> visits) {
        // Below 2, batch would throw, so each visit is stored on its own.
        if (batchSize < 2) {
            for (Visit eachVisit : visits) {
                storeVisit(eachVisit);
            }
        } else {
            final Collection<Collection<Visit>> batches = batch(visits, batchSize);
            for (Collection<Visit> visitCollection : batches) {
                // One bulk request per batch, aimed at the current write index.
                Bulk.Builder bulkBuilder = new Bulk.Builder().defaultIndex(getWriteIndex());
                // The try sits inside the loop, so a serialisation or execution error loses only
                // the current batch; later batches are still sent.
                try {
                for (Visit visit: visitCollection) {
                    log.debug("Adding visit {} to bulk store.", visit.getVisitId());
                    String source =  getMapper().writeValueAsString(visit);
                    final Index.Builder visitBuilder = new Index.Builder(source).id(visit.getVisitId()).type("visit");
                    bulkBuilder.addAction(visitBuilder.build());
                }
                final Bulk bulk = bulkBuilder.build();
                log.info("Bulk storing '{}' new visits.", visitCollection.size());

                final JestResult result = execute(bulk);
                    if (!result.isSucceeded()) {
                        log.warn("Unable to store visits: " + result.getErrorMessage());
                    }
                } catch (Exception e) {
                    log.warn("Error saving visits", e);
                }
            }
        }

    }


    /**
     * A failed request, such as an unknown id, gives null. InterruptedException is passed on, and
     * any other error is logged and also gives null.
     */
    @Override
    public Visit getVisit(final String visitId) throws InterruptedException, DataStoreException {
        try {
            final Get action = makeGetBuilder(visitId).build();
            final JestResult result = execute(action);
            if (!result.isSucceeded()) {
                return null;
            }
            JsonObject source = result.getJsonObject().getAsJsonObject("_source");
            return getMapper().readValue(source.toString(), Visit.class);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Could not retrieve visit data for " + visitId, e);
        }
        return null;
    }

    /**
     * A failed request gives null, while a successful one with no parseable documents gives an
     * empty map. Documents that cannot be parsed are logged and skipped. Keys are the ids read
     * from the parsed visits, not the requested ids.
     */
    @Override
    public Map<String,Visit> getVisits(final Collection<String> visitIds) throws InterruptedException, DataStoreException {

        final MultiGet action = makeGetBuilder(visitIds, "visit").build();
        final JestResult result = execute(action);
        if (!result.isSucceeded()) {
            return null;
        }

        final Map<String,Visit> visits = new HashMap<>();
        for (final String visitJsonString: result.getSourceAsStringList()) {
            try {
                final Visit visit = getMapper().readValue(visitJsonString,Visit.class);
                visits.put(visit.getVisitId(),visit);
            } catch (IOException e) {
                log.warn("Could not parse {} to Visit. Reason: {}",visitJsonString,e);
            }
        }
        if (visits.isEmpty()) {
            log.info("No visits found");
            return Collections.emptyMap();
        } else {
            return visits;
        }
    }

    @Override
    public List<Visit> retrieveInterval(long fromInclusive, long toExclusive, int batchSize)
            throws InterruptedException, DataStoreException {

        // Selects visits with exit.timestamp >= fromInclusive and < toExclusive, both rendered as
        // UTC strings. The batchSize parameter here shadows the field and is the scan page size.
        final String query = String.format(
                INTERVAL_QUERY_ON_EXIT_TIMESTAMP_TEMPLATE,
                TimestampSupport.toUTCString(fromInclusive),
                TimestampSupport.toUTCString(toExclusive));
        Search.Builder search = makeSearchBuilder(query);
        return executeScan(search, batchSize, Visit.class);
    }

    /**
     * Any failure, in translation or execution, is logged and returns VisitResult.EMPTY instead of
     * throwing.
     */
    @Override
    public VisitResult execute(final VisitQuery visitQuery) {
        final JsonObject esQuery = VisitQueryUtils.toElasticQuery(visitQuery);
        final String query = esQuery.toString();
        Search.Builder builder = makeSearchBuilder(query).addType("visit");
        try {
            final JsonObject esResult = execute(builder.build()).getJsonObject();
            return VisitQueryUtils.toVisitResult(esResult);
        } catch (Exception e) {
            log.warn("Unable to query visit store", e);
            return VisitResult.EMPTY;
        }
    }

    /**
     * Returns one Bucket per histogram interval. A failed search is checked with a probe; if the
     * probe shows a store holding no documents, the result is an empty list. Otherwise an
     * IOException carrying the original error is thrown. Other exceptions are wrapped in
     * IOException.
     */
    @Override
    public List<Bucket> getServingData(final Experiment experiment, final int maxBuckets) throws IOException {
        final String query = createQueryForExperiment(experiment, maxBuckets);
        try {
            SearchResult result = execute(makeSearchBuilder(query).build());
            if(result.isSucceeded()) {
                return getDataFromSearchResult(result, experiment);
            } else {
                // The query failed: probe with an empty query to check whether the store simply holds no data,
                // in which case an empty result is returned instead of an error.
                SearchResult probeResult = null;
                try {
                    probeResult = execute(makeSearchBuilder("{size:0}").build());
                } catch (DataStoreException e) {
                    // A probe error caused by an IOException is swallowed, leaving probeResult
                    // null so the original failure is reported below. Any other cause is rethrown
                    // and then wrapped by the outer catch.
                    final Throwable cause = e.getCause();
                    if (cause == null || !(cause instanceof IOException)) {
                        throw e;
                    }
                }
                if (probeResult != null && probeResult.isSucceeded() && probeResult.getTotal() == 0) {
                    return new ArrayList<>();
                }
                throw new IOException("Getting serving data failed: " + result.getErrorMessage());
            }
        } catch (IOException ioe) { // Do not wrap IOException in IOException
             throw ioe;
        } catch (Exception e) {
            throw new IOException("Search for serving data failed", e);
        }
    }

    /**
     * Fills the template parameters and renders the query. A stop time of zero or less means the
     * experiment is still running, so the range ends now. Because stopTime is always set here, the
     * template's optional upper bounds are always rendered.
     */
    private String createQueryForExperiment(final Experiment experiment, final int maxBuckets) throws IOException {
        long startTime = experiment.getStartTime();
        long stopTime = experiment.getStopTime();

        if (stopTime <= 0) {
            stopTime = System.currentTimeMillis();
        }

        final Map<String, Object> params = new HashMap<>();
        params.put("experiment", experiment.getId());
        params.put("startTime", TimestampSupport.toUTCString(startTime));
        params.put("stopTime", TimestampSupport.toUTCString(stopTime));
        params.put("intervalMinutes", bucketSizeMinutes(startTime, stopTime, maxBuckets));

        final ExperimentComponent experimentComponent = experiment.getComponent();
        // Without a component no variant is asked for.
        params.put("variants", new JsonArray());
        if (experimentComponent != null) {
            final String persona = experimentComponent.getPersona();
            // The persona filter is added only when the persona differs from this default value;
            // otherwise the persona block of the template is left out.
            if (!"hippo-default".equals(persona)) {
                params.put("persona", persona);
            }
            List<String> variants = experimentComponent.getVariants();
            JsonArray expvars = new JsonArray();
            for (String variant : variants) {
                // Each variant is joined with the experiment id, in the same form as the values
                // stored in requests.experimentSelectedVariantList.
                expvars.add(ExperimentVariantsImpl.join(experiment.getId(), variant));
            }
            params.put("variants", expvars);
        }

        StringWriter out = new StringWriter();
        try {
            VARIANT_SERVINGS_TEMPLATE.process(params, out);
        } catch (TemplateException e) {
            // Template errors are rethrown as IOException to match the method's declared
            // exception.
            throw new IOException(e);
        }

        return out.getBuffer().toString();
    }

    /**
     * Returns the smallest width from BUCKET_SIZES_IN_MINUTES for which whole minutes divided by
     * width is at most maxBuckets. Example: a 3-day range is 4320 minutes; with maxBuckets 50, 60
     * gives 72 and 120 gives 36, so 120 is chosen. If no width fits, it falls back to 1440.
     */
    private int bucketSizeMinutes(final long startTime, final long stopTime, final int maxBuckets) {
        long stop = stopTime;
        if (stop < 0) {
            stop = System.currentTimeMillis();
        }

        // Integer division drops partial minutes, so the histogram may hold one interval more than
        // maxBuckets.
        final long totalMins = (stop - startTime) / 1000L / 60L;
        for (int mins : BUCKET_SIZES_IN_MINUTES) {
            if (totalMins / mins <= maxBuckets) {
                return mins;
            }
        }

        return BUCKET_SIZES_IN_MINUTES[BUCKET_SIZES_IN_MINUTES.length - 1];
    }


    /**
     * Reads aggregations.by_interval.buckets and builds one Bucket per interval, keyed by the
     * interval's long key, the start time returned by date_histogram. Each Bucket maps a variant
     * id to the count of visits serving it.
     */
    private List<Bucket> getDataFromSearchResult(final SearchResult result, final Experiment experiment) {
        final ExperimentComponent experimentComponent = experiment.getComponent();
        List<String> variants = null;
        if (experimentComponent != null) {
            variants = experimentComponent.getVariants();
        }

        final List<Bucket> data = new ArrayList<>();

        final JsonArray intervals = result.getJsonObject().getAsJsonObject("aggregations")
                .getAsJsonObject("by_interval").getAsJsonArray("buckets");
                        for (JsonElement intervalEl : intervals) {
                            JsonObject interval = intervalEl.getAsJsonObject();
                            final Map<String,Integer> values = new HashMap<>();
                            final JsonArray intervalBuckets = interval.getAsJsonObject("by_variant").getAsJsonArray("buckets");
                            for (JsonElement variantEl : intervalBuckets) {
                                JsonObject variant = variantEl.getAsJsonObject();
                                String key = variant.getAsJsonPrimitive("key").getAsString();
                                // Keys are stored as experiment id joined with variant id; element
                                // 1 of the split is the variant id.
                                final String variantId = ExperimentVariantsImpl.split(key)[1];
                                // With a component, only its own variants are kept; without one,
                                // every returned variant is kept.
                                if (variants == null || variants.contains(variantId)) {
                                    values.put(variantId, variant.getAsJsonPrimitive("doc_count").getAsInt());
                                }
                            }
                            if (variants != null) {
                                // non-represented values should get a zero count.
                                for (String variant : variants) {
                                    if (!values.containsKey(variant)) {
                                        values.put(variant, 0);
                                    }
                                }
                            }
                            // Intervals with no matching visits still produce a Bucket, because
                            // the query asks for min_doc_count 0.
                            data.add(new Bucket(interval.getAsJsonPrimitive("key").getAsLong(), values));
        }

        return data;
    }

    /**
     * set the number of visits to write in a bulk when storing multiple visits
     * @param batchSize the number of visits per bulk request
     */
    public void setBatchSize(final int batchSize) {
        // No validation: values below 2 make storeVisits write one visit at a time rather than
        // throw.
        this.batchSize = batchSize;
    }

    @Override
    public String getElasticType() {
        // Matches the "visit" type used when indexing and searching in this class.
        return "visit";
    }
}
