/*
 * Unchecked exception carrying a message, a cause, or both. Because it extends RuntimeException,
 * callers need not declare or catch it.
 */
package com.talvovia.cms7.targeting.storage;

public class DataStoreTimeoutException extends RuntimeException {
    public DataStoreTimeoutException(String message) {
        super(message);
    }

    public DataStoreTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStoreTimeoutException(Throwable cause) {
        super(cause);
    }
}
