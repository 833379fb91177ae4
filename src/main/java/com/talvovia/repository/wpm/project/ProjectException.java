/*
 * Runtime exception that carries the id of the project involved and an ErrorCode, so callers can
 * report the failure without parsing the message.
 */
package com.talvovia.repository.wpm.project;

/**
 * A project cannot be used: the error code says why.
 */
public class ProjectException extends RuntimeException {

    private final String projectId;
    private final ErrorCode errorCode;

    /**
     * Both constructors keep the same two fields; the second also keeps the underlying cause.
     */
    public ProjectException(final String projectId, final ErrorCode errorCode, final String message) {
        super(message);
        this.projectId = projectId;
        this.errorCode = errorCode;
    }

    public ProjectException(final String projectId, final ErrorCode errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.projectId = projectId;
        this.errorCode = errorCode;
    }

    public String getProjectId() {
        return projectId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
