/*
 * Unchecked exception declared by VisitorStore's storeVisitorData methods; it can wrap a cause
 * with or without its own message.
 */
package com.talvovia.cms7.targeting.storage;

public class DataStoreMergeException extends RuntimeException {
    public DataStoreMergeException(final String message) {
        super(message);
    }

    public DataStoreMergeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DataStoreMergeException(final Throwable cause) {
        super(cause);
    }
}
