package com.talvovia.cms7.targeting.storage.elastic.version;

/**
 * <p>Exception thrown when the elastic version validation does not pass</p>
 *
 */
public class ElasticVersionException extends RuntimeException {

    /**
     * Unchecked, so callers of the validator are not forced to catch it; the message is shown as
     * given.
     */
    public ElasticVersionException(final String message) {
        super(message);
    }

}
