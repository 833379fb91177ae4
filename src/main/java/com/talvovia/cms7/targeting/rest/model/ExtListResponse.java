/*
 * Adds a success flag and a message to the items list it inherits. The no-argument constructor and
 * the setters allow bean-style filling. The two-argument constructor starts with the inherited,
 * empty items list.
 */
package com.talvovia.cms7.targeting.rest.model;

/**
 * A list reply with the success flag and message of {@link ExtResponse}.
 */
public class ExtListResponse<T> extends ExtListRepresentation<T> {

    private boolean success;
    private String message;

    /**
     * Leaves success false and message null until they are set.
     */
    public ExtListResponse() {
    }

    public ExtListResponse(final boolean success, final String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
