/*
 * Holds the state of a project review process as returned by the workflow service: accept counts,
 * outcome flags, the requesting and cancelling users, and per-item approval and rejection maps. It
 * is a plain mutable bean with a getter and setter for each field.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talvovia.cms7.services.wpm.WpmProcessState;

import java.util.Collection;
import java.util.Map;

/**
 * Properties in the source data with no matching field are skipped instead of failing
 * deserialization, so only the fields below are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class WpmProjectWorkflowState implements WpmProcessState {

    /**
     * Both counters are plain ints that stay 0 when the source data lacks them.
     */
    private int requiredAccepts;
    private int accepts;
    /**
     * The four flags stay false when they are not present in the source data.
     */
    private boolean reviewCompleted;
    private boolean requestCancelled;
    private boolean requestRejected;
    private boolean requestApproved;
    private String requesterUserId;
    private String cancellerUserId;
    /**
     * Each map goes from a string key to a collection of strings. Both stay null when absent, so
     * callers must check before iterating.
     */
    private Map<String, Collection<String>> itemApprovalMap;
    private Map<String, Collection<String>> itemRejectionMap;

    public int getRequiredAccepts() {
        return requiredAccepts;
    }

    public void setRequiredAccepts(int requiredAccepts) {
        this.requiredAccepts = requiredAccepts;
    }

    public int getAccepts() {
        return accepts;
    }

    public void setAccepts(int accepts) {
        this.accepts = accepts;
    }

    public boolean isReviewCompleted() {
        return reviewCompleted;
    }

    public void setReviewCompleted(boolean reviewCompleted) {
        this.reviewCompleted = reviewCompleted;
    }

    public boolean isRequestCancelled() {
        return requestCancelled;
    }

    public void setRequestCancelled(boolean requestCancelled) {
        this.requestCancelled = requestCancelled;
    }

    public boolean isRequestRejected() { return requestRejected; }

    public void setRequestRejected(final boolean requestRejected) { this.requestRejected = requestRejected; }

    public boolean isRequestApproved() { return requestApproved; }

    public void setRequestApproved(final boolean requestApproved) { this.requestApproved = requestApproved; }

    public String getRequesterUserId() {
        return requesterUserId;
    }

    public void setRequesterUserId(String requesterUserId) {
        this.requesterUserId = requesterUserId;
    }

    public String getCancellerUserId() {
        return cancellerUserId;
    }

    public void setCancellerUserId(String cancellerUserId) {
        this.cancellerUserId = cancellerUserId;
    }

    public Map<String, Collection<String>> getItemApprovalMap() {
        return itemApprovalMap;
    }

    public void setItemApprovalMap(Map<String, Collection<String>> itemApprovalMap) {
        this.itemApprovalMap = itemApprovalMap;
    }

    public Map<String, Collection<String>> getItemRejectionMap() {
        return itemRejectionMap;
    }

    public void setItemRejectionMap(Map<String, Collection<String>> itemRejectionMap) {
        this.itemRejectionMap = itemRejectionMap;
    }
}
