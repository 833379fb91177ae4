/*
 * Thrown, per the factory signatures, when initializing a factory or creating a store or monitor
 * fails.
 */
package com.talvovia.cms7.targeting.storage;

public class DataStoreCreationException extends DataStoreException {
    public DataStoreCreationException(final String message) {
        super(message);
    }

    public DataStoreCreationException(final String message, final Throwable t) {
        super(message, t);
    }
}
