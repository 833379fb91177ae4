/*
 * Mutable bean filled in after a project merge. It holds an overall success flag, the merge result
 * keyed per channel and the reintegration result keyed per document, plus the user who merged and
 * the time of the merge.
 */
package com.talvovia.cms7.services.wpm.project.model;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import com.talvovia.cms7.services.hst.MergeResult;

/**
 * The report of merging a project: the result per channel and per document, who merged and when.
 */
public class ReintegrationResult {

    private boolean success;
    /**
     * Both maps start as immutable empty maps, so the getters of an unfilled result return an
     * empty map, not null. Adding to a map before a setter replaces it throws
     * UnsupportedOperationException.
     */
    private Map<String, MergeResult> channels = Collections.emptyMap();
    private Map<String, DocumentReintegrationResult> documents = Collections.emptyMap();
    private Date reintegratedAt;
    private String userId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public Map<String, MergeResult> getChannels() {
        return channels;
    }

    /**
     * Stores the given map as it is, without copying, so later changes by the caller show here; a
     * null argument is stored too.
     */
    public void setChannels(final Map<String, MergeResult> channels) {
        this.channels = channels;
    }

    public Map<String, DocumentReintegrationResult> getDocuments() {
        return documents;
    }

    public void setDocuments(final Map<String, DocumentReintegrationResult> documents) {
        this.documents = documents;
    }

    public Date getReintegratedAt() {
        return reintegratedAt;
    }

    public void setReintegratedAt(final Date reintegratedAt) {
        this.reintegratedAt = reintegratedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
