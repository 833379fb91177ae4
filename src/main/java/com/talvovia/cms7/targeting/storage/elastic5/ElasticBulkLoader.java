/*
 * Runs mass writes and deletes against an AbstractElasticStore and sends every request through the
 * store's execute method, so failures become DataStoreException. bulkStore turns an id-to-JSON map
 * into one Bulk index request on the write target. bulkDelete, used by truncate and by the store's
 * expiry job, scrolls through matching hits without their sources and deletes each page with one
 * Bulk request, addressing each hit's own index, and then clears the scroll.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.DataStoreException;

import io.searchbox.action.Action;
import io.searchbox.client.JestResult;
import io.searchbox.core.Bulk;
import io.searchbox.core.BulkResult;
import io.searchbox.core.Delete;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import io.searchbox.core.SearchScroll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * An elastic-specific bulk loader that can be called on an elastic instance
 */
class ElasticBulkLoader implements BulkLoadingStore.BulkLoader {
    private static final Logger log = LoggerFactory.getLogger(ElasticBulkLoader.class);
    /**
     * Hits per scroll page in bulkDelete, and so the largest number of delete actions in one Bulk
     * request.
     */
    public static final int DELETION_BATCH_SIZE = 1000;
    private AbstractElasticStore elasticStore;

    /**
     * Class to bulk load items into elastic
     *
     * @param elasticStore     the store to write to
     */
    public ElasticBulkLoader(AbstractElasticStore elasticStore) {
        this.elasticStore = elasticStore;
    }

    /**
     *
     * @return the amount of items that this is recommended to load at a time
     */
    public int getBulkBatchSize() {
        // Recommended size for a map passed to bulkStore; nothing here enforces it.
        return 100;
    }

    /**
     *
     * Stores the given items into the store.
     *
     * @param items the items to store, as JSON
     * @throws IOException
     * @throws DataStoreException
     * @throws InterruptedException
     */
    public void bulkStore(Map<String, String> items) throws IOException, DataStoreException, InterruptedException {
        // Every action inherits the store's write target and elastic type, so each entry needs
        // only its id and source.
        Bulk.Builder bulkBuilder = new Bulk.Builder()
                .defaultIndex(elasticStore.getWriteIndex())
                .defaultType(elasticStore.getElasticType());
        for (Map.Entry<String, String> entry : items.entrySet()) {
            String id = entry.getKey();
            String source = entry.getValue();
            Index req = new Index.Builder(source)
                    .id(id)
                    .build();
            bulkBuilder.addAction(req);
        }
        Bulk bulkReq = bulkBuilder.build();
        BulkResult result = elasticStore.execute(bulkReq);
        if (result.isSucceeded()) {
            return;
        }
        List<BulkResult.BulkResultItem> failedItems = result.getFailedItems();
        String message = String.format("Failed to insert batch of %d records into %s: ",
                items.size(), elasticStore.getWriteIndex());
        // With no per-item failures the overall error message is used; otherwise the message gives
        // the failure count and the first failed item's id, status and error, such as "2 records
        // failed.  Example: record a1: 400 ...".
        if (failedItems.size() == 0) {
            message += result.getErrorMessage();
        } else {
            BulkResult.BulkResultItem example = failedItems.get(0);
            message += String.format("%d records failed.  Example: record %s: %03d %s",
                    failedItems.size(),
                    example.id,
                    example.status,
                    example.error);
        }
        throw new  DataStoreException(message);
    }

    /**
     * Truncate the store
     *
     * @return the number of items deleted
     * @throws IOException
     * @throws DataStoreException
     * @throws InterruptedException
     */
    public long truncate() throws IOException, DataStoreException, InterruptedException {
        // An empty search body matches every document, so truncate removes all records reachable
        // through the search target.
        Search.Builder searchBuilder = new Search.Builder("{}");
        return bulkDelete(searchBuilder);
    }

    /**
     * Perform a bulk delete for all items that match the given query
     *
     * @param searchBuilder the query to match records
     * @return the number of items that were sent for deletion
     * @throws DataStoreException
     * @throws InterruptedException
     */
    public long bulkDelete(Search.Builder searchBuilder) throws DataStoreException, InterruptedException {
        // The caller's query gets the search target, a ten-minute scroll, pages of
        // DELETION_BATCH_SIZE and no _source, since deletes need only _index and _id.
        Search initialRequest = searchBuilder
                .addIndex(elasticStore.getSearchIndex())
                .setParameter("scroll", "10m")
                .setParameter("size", DELETION_BATCH_SIZE)
                .setParameter("_source", false)
                .build();
        JestResult result = elasticStore.execute(initialRequest);

        int total = result.getJsonObject().getAsJsonObject("hits").getAsJsonPrimitive("total").getAsInt();
        // With no matches, the scroll opened by the first request is still cleared before
        // returning.
        if (total == 0) {
            elasticStore.clearScroll(result);
            return 0;
        }
        log.info("Will delete {} items", total);
        List<JsonObject> entries = new ArrayList<>();
        int have = 0;
        int batches = 1;
        // Each pass deletes the current page and then fetches the next, so one extra scroll
        // request is made after have reaches total. For example, total 2500 gives pages of 1000,
        // 1000 and 500, three Bulk deletes and a return of 2500; an empty page ends the loop
        // early.
        while (have < total) {
            entries.clear();
            int got = getHits(result, entries);
            if (got == 0) {
                break;
            }
            removeEntries(entries);
            have += got;
            String scrollId = result.getJsonObject().getAsJsonPrimitive("_scroll_id").getAsString();
            SearchScroll scrollRequest = new SearchScroll.Builder(scrollId, "10m").build();
            result = elasticStore.execute(scrollRequest);
        }
        elasticStore.clearScroll(result);
        // The count is of deletes sent: failed bulk items are only logged by removeEntries and are
        // still counted.
        return have;
    }

    private int getHits(JestResult result, List<JsonObject> entries) {
        final JsonArray hits = result.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits");
        for (JsonElement elem: hits) {
            JsonObject obj = (JsonObject) elem;
            entries.add(obj);
        }
        return hits.size();
    }

    private void removeEntries(List<JsonObject> entries) throws InterruptedException, DataStoreException {
        String defaultIndex = elasticStore.getWriteIndex();
        Bulk.Builder bulkBuilder = new Bulk.Builder()
                .defaultIndex(defaultIndex)
                .defaultType(elasticStore.getElasticType());
        for (JsonObject entry: entries){
            String index = entry.getAsJsonPrimitive("_index").getAsString();
            String id = entry.getAsJsonPrimitive("_id").getAsString();
            Delete.Builder builder = new Delete.Builder(id);
            // A hit from an index other than the write target, as when searching an alias pattern,
            // gets its own index; the rest fall back to the bulk default.
            if (!index.equals(defaultIndex)) {
                builder.index(index);
            }
            bulkBuilder.addAction(builder.build());
        }
        Bulk bulkReq = bulkBuilder.build();
        BulkResult result = elasticStore.execute(bulkReq);
        if (result.isSucceeded()) {
            return;
        }
        List<BulkResult.BulkResultItem> failedItems = result.getFailedItems();
        log.warn("Failed to delete {} items out of {}", failedItems.size(), entries.size());
    }
}
