/*
 * Mutable bean recording one update of a project's channels from master: overall success, the
 * merge result keyed per channel, and the user and time of the update.
 */
package com.talvovia.cms7.services.wpm.project.model;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import com.talvovia.cms7.services.hst.MergeResult;

/**
 * The report of bringing master changes into a project's channels: the result per channel, who
 * updated and when.
 */
public class UpdateResult {

    private boolean success;
    /**
     * Starts as an immutable empty map, so an unfilled result reports no channels rather than
     * null; the setter keeps the given map without copying it.
     */
    private Map<String, MergeResult> channels = Collections.emptyMap();
    private Date updatedAt;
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

    public void setChannels(final Map<String, MergeResult> channels) {
        this.channels = channels;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
