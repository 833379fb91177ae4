/*
 * Sets up and serves an Elasticsearch 5.x store through a Jest client. Each constructor fixes the
 * write and search targets, and then initialize checks every node's version, creates the index
 * when needed, uploads a template when one is named and merges the mapping. Construction therefore
 * fails with DataStoreCreationException if any of these steps fails. Afterwards subclasses build
 * requests with the make*Builder helpers and run them through execute, which turns asynchronous
 * Jest calls into blocking ones whose failures are logged and wrapped. executeScan and
 * ElasticBulkLoader page through results with scroll contexts and release them with clearScroll,
 * and deleteExpired removes records older than maxAgeDays through a bulk loader.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.DataExpirationEnabledStore;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.DataStoreException;
import com.talvovia.cms7.targeting.storage.elastic.mappings.StoreType;
import com.talvovia.cms7.targeting.storage.elastic.mappings.TargetingMapping;
import com.talvovia.cms7.targeting.storage.elastic.mappings.TargetingMappings;
import com.talvovia.cms7.targeting.storage.elastic.mappings.TargetingTemplate;
import com.talvovia.cms7.targeting.storage.elastic.mappings.TargetingTemplates;
import com.talvovia.cms7.targeting.storage.elastic.version.ElasticVersionValidator;
import com.talvovia.cms7.targeting.storage.elastic.version.Interval;
import com.talvovia.cms7.targeting.storage.elastic.version.Version;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.cluster.NodesInfo;
import io.searchbox.core.ClearScroll;
import io.searchbox.core.Get;
import io.searchbox.core.Index;
import io.searchbox.core.MultiGet;
import io.searchbox.core.Search;
import io.searchbox.core.SearchScroll;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.IndicesExists;
import io.searchbox.indices.Refresh;
import io.searchbox.indices.mapping.GetMapping;
import io.searchbox.indices.mapping.PutMapping;
import io.searchbox.indices.template.GetTemplate;
import io.searchbox.indices.template.PutTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Elasticsearch 5.x stores reached through Jest. Writes and gets by id go to writeIndex;
 * searches, scans and expiry deletes go to searchIndex, which may match several indices.
 */
public abstract class AbstractElasticStore implements BulkLoadingStore, DataExpirationEnabledStore {
    /**
     * How long the server keeps a scroll context alive between page requests; each SearchScroll in
     * executeScan passes it again to renew the context.
     */
    public static final String SCROLL_DURATION = "5m";
    /**
     * Hits requested per scroll page in executeScan; a scan of 2500 items takes three pages of
     * 1000, 1000 and 500.
     */
    public static final int SCROLL_SIZE = 1000;
    static final Logger log = LoggerFactory.getLogger(AbstractElasticStore.class);
    /**
     * Range query for deleteExpired: %s takes the timestamp field and %d the age in days, so
     * maxAgeDays 397 yields "lt": "now-397d/d", which rounds the cutoff down to the start of that
     * day.
     */
    private static final String DELETE_QUERY_TEMPLATE = ("{\n" +
            "  \"size\": 0,\n" +
            "  \"query\": {\n" +
            "    \"range\": {\n" +
            "      \"%s\": {\n" +
            "        \"lt\": \"now-%dd/d\"\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "}");
    /**
     * Mapping for storeType, used both when merging the index mapping and for the timestamp field
     * of the expiry query.
     */
    private final TargetingMapping mappingInfo;
    private final int maxAgeDays;
    private final JestClient client;
    /**
     * Target of writes, gets and mapping updates: an alias name in the alias constructor, or a
     * plain index name in the other constructor.
     */
    private final String writeIndex;
    /**
     * Target of searches and expiry deletes; alias plus "*" matches every index whose name starts
     * with the alias, otherwise it is the same single index as writeIndex.
     */
    private final String searchIndex;
    private final ObjectMapper mapper;
    private final StoreType storeType;


    /**
     * Alias form: searchIndex becomes alias + "*", so it differs from writeIndex and initialize
     * never creates an index; updateMapping must find the alias or construction fails, and the
     * named template is uploaded.
     */
    protected AbstractElasticStore(ObjectMapper mapper, final JestClient client, final String templateName, String alias, StoreType storeType, int maxAgeDays) throws DataStoreCreationException {
        this.client = client;
        this.writeIndex = alias;
        this.searchIndex = alias + "*";
        this.mapper = mapper;
        this.storeType = storeType;
        this.maxAgeDays = maxAgeDays;
        // Set before initialize runs, because updateMapping reads it.
        this.mappingInfo = TargetingMappings.getMapping(storeType, "11", "5.x");
        initialize(templateName);
    }

    /**
     * Construct an AbstractElasticStore oriented towards the given `index` rather than an alias/index combination
     *
     * @param mapper      Jackson object mapper for serialization/deserialization
     * @param client      Elastic client connection
     * @param index       the index to write to
     * @param storeType   the type of data being stored
     * @param maxAgeDays  the max age of records in the store
     * @throws DataStoreCreationException if a problem occurs.
     */
    protected AbstractElasticStore(ObjectMapper mapper, final JestClient client, final String index, StoreType storeType, int maxAgeDays) throws DataStoreCreationException {
        this.client = client;
        this.writeIndex = index;
        this.searchIndex = index;
        this.mapper = mapper;
        this.storeType = storeType;
        this.maxAgeDays = maxAgeDays;
        this.mappingInfo = TargetingMappings.getMapping(storeType, "11", "5.x");
        // No template is uploaded for a plain index; writeIndex equals searchIndex, so the index
        // is created when it does not exist yet.
        initialize(null);
    }

    /**
     * Order matters: the version check runs before any write, the index must exist before its
     * mapping can be read and updated, and the template is put before the mapping merge.
     */
    private void initialize(String templateName) throws DataStoreCreationException {
        assertElasticVersionSufficient();

        if (indexShouldBeCreated()) {
            createIndex();
        }
        if (templateName != null) {
            updateTemplate(templateName);
        }
        updateMapping();
    }

    private boolean indexShouldBeCreated() {
        // Different targets mean the alias constructor was used, and indices behind an alias are
        // never created here.
        if (!writeIndex.equals(searchIndex)) {
            log.info("Alias {} has been defined as writeindex, not creating any index", writeIndex);
            return false;
        } else if (indexExists()) {
            log.info("Index with name {} already exists", writeIndex);
            return false;
        }
        log.info("Index with name {} does not exists", writeIndex);
        return true;
    }

    private void createIndex() throws DataStoreCreationException {
        final CreateIndex createIndex = new CreateIndex.Builder(writeIndex).build();
        try {
            validateResultIsSuccessful(client.execute(createIndex));
            log.info("Created index {}", writeIndex);
        } catch (IOException e) {
            throw new DataStoreCreationException(String.format("Failed to create index %s.", writeIndex), e);
        }
    }

    /**
     * An IOException is logged and reported as absent, so createIndex is then attempted, and any
     * failure there ends construction.
     */
    boolean indexExists() {
        try {
            final JestResult result = client.execute(new IndicesExists.Builder(writeIndex).build());
            return result.isSucceeded();
        } catch (IOException e) {
            log.warn("Could not check if index exists", e);
            return false;
        }
    }

    /**
     * Asks the nodes-info API for versions only and maps node name to version string; two nodes
     * with the same name make Collectors.toMap throw IllegalStateException.
     */
    private void assertElasticVersionSufficient() throws DataStoreCreationException {
        try {
            final NodesInfo nodesInfo = new NodesInfo.Builder().addCleanApiParameter("version").build();
            final JestResult jestResult = validateResultIsSuccessful(client.execute(nodesInfo));
            final Map<String, String> nodeVersions = jestResult.getJsonObject().getAsJsonObject("nodes").entrySet()
                    .stream().collect(Collectors.toMap(
                            entry -> entry.getValue().getAsJsonObject().get("name").getAsString(),
                            entry -> entry.getValue().getAsJsonObject().get("version").getAsString())
                    );
            final Version lowerVersion = new Version(
                    5,
                    2,
                    0
            );
            final Version upperVersion = new Version(
                    6
            );
            // Accepted range runs from 5.2.0 inclusive up to 6 exclusive, so 5.6.3 lies inside and
            // 5.1.2 lies below it.
            final Interval<Version> jestSupportedInterval = new Interval<Version>(
                    lowerVersion,
                    true,
                    upperVersion,
                    false);
            final ElasticVersionValidator versionValidator = new ElasticVersionValidator(jestSupportedInterval);
            versionValidator.validateNodeVersions(nodeVersions);
        } catch (IOException e) {
            throw new DataStoreCreationException("Failed to validate elasticsearch version", e);
        }
    }

    /**
     * Reads the current mapping, lets mappingInfo derive the mapping to upload from that JSON,
     * puts it under the store's elastic type and refreshes, and every step must succeed. Any
     * IOException, including one raised for a failed result, becomes a DataStoreCreationException.
     */
    private void updateMapping() throws DataStoreCreationException {
        try {
            GetMapping getMappingRequest = new GetMapping.Builder().addIndex(writeIndex).build();
            JestResult jestResult = validateResultIsSuccessful(client.execute(getMappingRequest));
            String newMapping = mappingInfo.getMappingToUpload(jestResult.getJsonString());
            PutMapping putMapping = new PutMapping.Builder(writeIndex, mappingInfo.getElasticType(), newMapping).build();
            validateResultIsSuccessful(client.execute(putMapping));
            Refresh refreshRequest = new Refresh.Builder().addIndex(writeIndex).build();
            validateResultIsSuccessful(client.execute(refreshRequest));
            log.debug("Updated the mapping of index '{}'", writeIndex);
        } catch (IOException e) {
            throw new DataStoreCreationException("Failed to upload mapping", e);
        }
    }

    /**
     * Passes a result through only when Jest reports success and its error message is blank;
     * otherwise the error message becomes an IOException, which the callers turn into creation
     * errors.
     */
    private <T extends JestResult> T validateResultIsSuccessful(T result) throws IOException {
        if (result.isSucceeded() && !StringUtils.isNotBlank(result.getErrorMessage())) {
            return result;
        }
        throw new IOException(result.getErrorMessage());
    }

    /**
     * A 404 from the template lookup means no template exists yet, and the 404 body is still
     * handed to getTemplateToUpload as the existing template; any other failed lookup aborts
     * construction.
     */
    protected void updateTemplate(String templateName) throws DataStoreCreationException {
        try {
            TargetingTemplate templateInfo = TargetingTemplates.getTemplate(
                    templateName,
                    writeIndex,
                    storeType,
                    "11",
                    "5.x");
            GetTemplate getTemplateRequest = new GetTemplate.Builder(templateName).build();
            JestResult jestResult = client.execute(getTemplateRequest);
            if (!jestResult.isSucceeded()) {
                if (jestResult.getResponseCode() != 404) {
                    throw new IOException(jestResult.getErrorMessage());
                } else {
                    log.info("The template '{}' does not exist yet so it will be created.", templateName);
                }
            }

            String existingTemplate = jestResult.getJsonString();
            String template = templateInfo.getTemplateToUpload(existingTemplate);
            PutTemplate putTemplate = new PutTemplate.Builder(templateName, template).build();
            // The refresh of the search targets runs, and must succeed, before the template is
            // put; a failure of either ends in DataStoreCreationException.
            Refresh refreshRequest = new Refresh.Builder().addIndex(searchIndex).build();
            validateResultIsSuccessful(client.execute(refreshRequest));
            validateResultIsSuccessful(client.execute(putTemplate));
            log.debug("Updated the template of index '{}'", writeIndex);
        } catch (IOException e) {
            throw new DataStoreCreationException("Failed to upload template", e);
        }
    }

    /**
     * Executes a request on Elastic and returns a result.
     * <p>
     * As convenience to subtypes, we turn an ExecutionException into a DataStoreException
     */
    protected <T extends JestResult> T execute(final Action<T> clientRequest) throws DataStoreException, InterruptedException {
        String actionName = clientRequest.getClass().getSimpleName();
        // Blocks until the asynchronous request completes. A failed response or transport error is
        // logged once as a warning and then surfaces from get as an ExecutionException, which is
        // rethrown as DataStoreException with the cause's message appended when there is one.
        CompletableFuture<T> future = executeFuture(clientRequest, false)
                .whenComplete(warnExceptions("execute Jest action " + actionName));

        try {
            return future.get();
        } catch (ExecutionException e) {
            String message = "Jest action " + actionName + " threw an unexpected exception";
            if (e.getMessage() != null) {
                message = message + ": " + e.getMessage();
            }
            throw new DataStoreException(message, e);
        }
    }

    /**
     * Return a completable future-wrapped Jest client result from an Action.
     *
     * @param <T>           The return type
     * @param clientRequest The request
     * @param allowFailure  true to allow failures and NOT throw an exception
     * @return a future that completes with the result of the request
     */
    private <T extends JestResult> CompletableFuture<T> executeFuture(final Action<T> clientRequest, boolean allowFailure) {
        // JestFuture is handed to executeAsync as the callback that completes it. With
        // allowFailure false, a response whose isSucceeded is false makes the stage returned by
        // whenComplete fail with a DataStoreException naming the request class, even though the
        // HTTP call itself worked.
        JestFuture<T> jestFuture = new JestFuture<>();
        client.executeAsync(clientRequest, jestFuture);
        return jestFuture.whenComplete((it, ex) -> {
            if (it != null && !it.isSucceeded() && !allowFailure) {
                String message = "Request " + clientRequest.getClass().getSimpleName() + " failed: " + it.getErrorMessage();
                throw new CompletionException(new DataStoreException(message));
            }
        });
    }

    /**
     * Retrieve a given class instance from the given elastic scan/scroll search
     *
     * @param <T>    The return type
     * @param search The elastic query to execute
     * @param limit  The maximum number of entries to retrieve
     * @param clazz  the type of entry retrieved
     * @return A list of matching items
     * @throws DataStoreException
     * @throws InterruptedException
     */
    protected <T> List<T> executeScan(Search.Builder search, int limit, final Class<T> clazz) throws InterruptedException, DataStoreException {
        // The initial search opens a scroll context held for SCROLL_DURATION and returns the first
        // page of SCROLL_SIZE hits.
        Search initialRequest = search
                .setParameter("scroll", SCROLL_DURATION)
                .setParameter("size", SCROLL_SIZE)
                .build();
        JestResult result = execute(initialRequest);
        int total = result.getJsonObject().getAsJsonObject("hits").getAsJsonPrimitive("total").getAsInt();
        // A positive limit no larger than total caps the scan, and a zero, negative or larger
        // limit fetches everything. For example, limit 50 with total 2000 gives want 50, filled
        // from the first page of 1000 hits, while limit 5000 with total 2000 gives 2000.
        int want = (limit > 0) && (limit <= total) ? limit : total;
        log.trace("Scan for {} will retrieve {}/{} items", clazz.getSimpleName(), want, total);
        List<T> entries = new ArrayList<>(want);
        int have = 0;
        while (true) {
            int got = extractHits(clazz, result, want - have, entries);
            have += got;
            // Stops on an empty page, which covers total 0, or once want items are collected;
            // otherwise the next page is fetched with the scroll id of the latest result.
            if (got == 0 || have == want) {
                break;
            }
            String scrollId = result.getJsonObject().getAsJsonPrimitive("_scroll_id").getAsString();
            SearchScroll scrollRequest = new SearchScroll.Builder(scrollId, SCROLL_DURATION).build();
            result = execute(scrollRequest);
        }
        // Releases the scroll context at once instead of leaving it open until SCROLL_DURATION
        // runs out.
        clearScroll(result);
        return entries;
    }

    /**
     * Releases the scroll context that the result's scroll id names on the server.
     */
    void clearScroll(JestResult result) throws InterruptedException, DataStoreException {
        execute(new ClearScroll.Builder().addScrollId(result.getJsonObject().getAsJsonPrimitive("_scroll_id").getAsString()).build());
    }

    /**
     * Takes at most need hits from the page, so the last page of a limited scan is cut short;
     * returns how many were added to entries.
     */
    private <T> int extractHits(Class<T> clazz, JestResult result, int need, List<T> entries) throws DataStoreException {
        final JsonArray hits = result.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits");
        int get = hits.size() < need ? hits.size() : need;
        for (int i = 0; i < get; i++){
            T entry = extractHit(clazz, hits.get(i));
            entries.add(entry);
        }
        log.trace("Retrieved batch of {} items", get);
        return get;
    }

    private <T> T extractHit(Class<T> clazz, JsonElement jsonElement) throws DataStoreException {
        // Only the _source document is deserialized, so _id and the other hit metadata are
        // dropped.
        String source = jsonElement.getAsJsonObject().get("_source").toString();
        try {
            return getMapper().readValue(source, clazz);
        } catch (JsonProcessingException e) {
            String message = String.format("Unable to deserialize %s: %s", clazz.getSimpleName(), e.getMessage());
            throw new DataStoreException(message);
        } catch (IOException e) {
            String message = String.format("Unable to deserialize %s [%s]: %s", clazz.getSimpleName(), e.getMessage(), source);
            throw new DataStoreException(message, e);
        }
    }

    /**
     * Returns a whenComplete callback that acts only on failure: with debug logging on it logs the
     * exception's toString, otherwise it passes the exception so that the logger prints its stack
     * trace.
     */
    protected <T> BiConsumer<T, Throwable> warnExceptions(String couldNotWhat) {
        return (value, ex) -> {
            if (ex != null) {
                if (log.isDebugEnabled()) {
                    log.warn("Could not {}: {}", couldNotWhat, ex.toString());
                } else {
                    log.warn("Could not {}", couldNotWhat, ex);
                }
            }
        };
    }

    /**
     * Shuts down the Jest client shared with every bulk loader of this store, so it should be
     * called only once all of them are done.
     */
    public void destroy() {
        client.shutdownClient();
    }

    protected Search.Builder makeSearchBuilder(String query) {
        // Searches go to searchIndex, so an alias store covers every index matching the alias
        // pattern.
        return new Search.Builder(query).addIndex(searchIndex);
    }

    protected Index.Builder makeIndexBuilder(String type, String source) {
        // Without an id, the server assigns one to the new document.
        return new Index.Builder(source).index(writeIndex).type(type);
    }

    protected Index.Builder makeIndexBuilder(String type, String id, String source) {
        return makeIndexBuilder(type, source).id(id);
    }

    protected Get.Builder makeGetBuilder(String id) {
        return new Get.Builder(writeIndex, id);
    }

    protected MultiGet.Builder.ById makeGetBuilder(Collection<String> ids, String type) {
        return new MultiGet.Builder.ById(writeIndex, type).addId(ids);
    }

    protected String getWriteIndex() {
        return this.writeIndex;
    }

    protected String getSearchIndex() {
        return this.searchIndex;
    }

    protected ObjectMapper getMapper() {
        return this.mapper;
    }

    /**
     * Returns a bulk loader for Elastic
     *
     * @return a bulk loader suitable for handling mass operations such as load/delete
     */
    @Override
    public ElasticBulkLoader getBulkLoader() {
        // Each call returns a new loader that works through this store's execute method and index
        // names.
        return new ElasticBulkLoader(this);
    }

    /**
     * Document type that ElasticBulkLoader sets as the default for its bulk actions.
     */
    public abstract String getElasticType();

    @Override
    public void deleteExpired() {
        // Builds the range query from the mapping's timestamp field and maxAgeDays; bulkDelete
        // adds the search target, so expiry covers every index behind an alias pattern.
        String query = String.format(DELETE_QUERY_TEMPLATE, mappingInfo.getTimestampField(), maxAgeDays);
        log.debug("Removing expired data from index {}", searchIndex);
        long t0 = System.currentTimeMillis();
        ElasticBulkLoader bulkLoader = getBulkLoader();
        Search.Builder search = new Search.Builder(query);
        long deleted = 0;
        // Failures are logged, not thrown, and deleted stays 0 in the timing log even if some
        // pages were already removed; an interrupt restores the thread's interrupt flag so that
        // callers can still see it.
        try {
            deleted = bulkLoader.bulkDelete(search);
        } catch (DataStoreException e) {
            log.error("Failed to delete expired visits", e);
        } catch (InterruptedException e) {
            log.info("Interrupted while deleting expired visits");
            Thread.currentThread().interrupt();
        }
        long t1 = System.currentTimeMillis();
        log.debug("Deleted {} expired items from index {} in {}ms", deleted, searchIndex, (t1 - t0));
    }

    public String getExpirationJobName() {
        // The name comes from searchIndex; for example, alias visits gives
        // elastic:delete-expired-visits*, so stores on different targets get distinct job names.
        return String.format("elastic:delete-expired-%s", searchIndex);
    }
}
