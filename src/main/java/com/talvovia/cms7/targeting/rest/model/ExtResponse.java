package com.talvovia.cms7.targeting.rest.model;

/**
 * Envelope of a REST reply as the Ext JS client reads it: success flag, message, data and an
 * optional error code.
 */
public class ExtResponse<T> {

    private boolean success;
    private String message;
    private T data;
    private String errorCode;

    public ExtResponse() {
    }

    /**
     * This leaves the error code null. It is set only through setErrorCode.
     */
    public ExtResponse(final boolean success, final String message, final T data) {
        this.success = success;
        this.message = message;
        this.data = data;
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

    public T getData() {
        return data;
    }

    public void setData(final T data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }
}
