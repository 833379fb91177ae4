package com.talvovia.cms7.targeting.storage.elastic.mappings;

/**
 * Runtime exception thrown by Targeting mappings API, encapsulating all
 * initialization and update issues that can occur.
 */
public class ElasticMappingException extends RuntimeException {

    /**
     * The message alone is carried; no cause is attached, so callers must put the context into the
     * text.
     */
    public ElasticMappingException(final String msg) {
        super(msg);
    }

}
