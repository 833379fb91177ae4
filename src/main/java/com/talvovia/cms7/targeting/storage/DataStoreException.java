/*
 * Base exception for store failures, a TargetingException subtype carrying a message and
 * optionally the underlying cause.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.TargetingException;

public class DataStoreException extends TargetingException {
    public DataStoreException(final String message) {
        super(message);
    }

    public DataStoreException(final String message, final Throwable t) {
        super(message, t);
    }
}
