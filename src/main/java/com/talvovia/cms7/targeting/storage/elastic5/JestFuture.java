/*
 * Bridges Jest's asynchronous callback to a CompletableFuture: a result completes the future
 * normally and a failure completes it exceptionally, so callers can block on or chain the outcome.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import io.searchbox.client.JestResultHandler;

import java.util.concurrent.CompletableFuture;

public class JestFuture<T> extends CompletableFuture<T > implements JestResultHandler<T> {
    @Override
    public void completed(final T result) {
        complete(result);
    }

    @Override
    public void failed(final Exception ex) {
        completeExceptionally(ex);
    }
}
