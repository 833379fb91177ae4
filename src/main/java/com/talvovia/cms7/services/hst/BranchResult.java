package com.talvovia.cms7.services.hst;

/**
 * Outcome of branching or deleting a channel; on failure the message gives the reason.
 */
public class BranchResult {

    private boolean success;

    private String message;

    /**
     * The no-argument form leaves success false and message null until the setters run.
     */
    public BranchResult() {
    }

    public BranchResult(final boolean success, final String message) {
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
