package com.talvovia.cms7.targeting.storage;

import java.io.IOException;
import java.util.Map;

/**
 * A data store with an efficient bulk loading mechanism.
 */
public interface BulkLoadingStore extends DataStore {

    /**
     * Gives access to the store's bulk loading mechanism.
     */
    BulkLoader getBulkLoader();

    /**
     * A store's representation of the bulk loading mechanism.
     */
    interface BulkLoader {

        /**
         * Number of entries to pass to one bulkStore call.
         */
        int getBulkBatchSize();

        /**
         * Store the given data in a single bulk request.
         */
        void bulkStore(final Map<String, String> data) throws IOException, DataStoreException, InterruptedException;

        /**
         * Delete all data from the store.
         */
        long truncate() throws IOException, DataStoreException, InterruptedException;
    }
}
