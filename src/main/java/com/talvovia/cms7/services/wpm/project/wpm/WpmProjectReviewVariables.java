/*
 * Process variables for a review message, carrying the review outcome and the affected item ids
 * alongside the inherited variables.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessVariables;

import java.util.Map;
import java.util.Set;

final class WpmProjectReviewVariables extends AbstractWpmProcessVariables<WpmProjectWorkflowState> {

    private String reviewResult;
    private Set<String> itemIds;

    public String getReviewResult() {
        return reviewResult;
    }

    public void setReviewResult(final String reviewResult) {
        this.reviewResult = reviewResult;
    }

    public Set<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(final Set<String> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * Extends the superclass map with the keys "reviewResult" and "itemIds", so both reach the
     * process under those names.
     */
    @Override
    protected Map<String, Object> toMap() {
        Map<String, Object> variables = super.toMap();
        variables.put("reviewResult", reviewResult);
        variables.put("itemIds", itemIds);
        return variables;
    }
}
