/*
 * Unchecked exception type that carries only a caller-supplied message.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

public class ElasticVersionException extends RuntimeException {

    public ElasticVersionException(String message) {
        super(message);
    }
}
