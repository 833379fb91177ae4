/*
 * Holds one item's review as seen by one user and is created only through Builder. build derives a
 * single review-enabled flag that sets both the approve and the reject permission. The constructor
 * reduces the approval and rejection collections to counts, treating null as zero.
 */
package com.talvovia.cms7.services.wpm.project;

import java.util.Collection;

public class ReviewImpl implements Review {

    private final String itemId;
    private final boolean approveEnabled;
    private final boolean rejectEnabled;
    private final boolean rejected;
    private int requiredApprovals;
    private int approvals;
    private int rejections;

    private ReviewImpl(final Builder builder) {
        this.itemId = builder.itemId;
        // Approve and reject permissions are always equal, both taken from the builder's one flag.
        this.rejectEnabled = this.approveEnabled = builder.reviewEnabled;
        this.rejected = builder.isRejected();
        this.requiredApprovals = builder.requiredApprovals;
        this.approvals = builder.approvalsCollection == null ? 0 : builder.approvalsCollection.size();
        this.rejections = builder.rejectsCollection == null ? 0 : builder.rejectsCollection.size();
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public boolean isApproveEnabled() {
        return approveEnabled;
    }

    @Override
    public boolean isRejectEnabled() {
        return rejectEnabled;
    }

    @Override
    public boolean isRejected() {
        return rejected;
    }

    @Override
    public int getRequiredApprovals() {
        return requiredApprovals;
    }

    @Override
    public int getApprovals() {
        return approvals;
    }

    @Override
    public int getRejections() {
        return rejections;
    }

    public static class Builder {
        private final String itemId;
        private Collection<String> rejectsCollection;
        private Collection<String> approvalsCollection;
        private String userId;
        private boolean reviewEnabled;
        private int requiredApprovals;

        public Builder(final String itemId) {
            this.itemId = itemId;
        }

        public Builder rejects(final Collection<String> rejects) {
            this.rejectsCollection = rejects;
            return this;
        }

        public Builder approvals(final Collection<String> approvals) {
            this.approvalsCollection = approvals;
            return this;
        }

        public Builder userId(final String userId) {
            this.userId = userId;
            return this;
        }

        public Builder requiredApprovals(final int requiredApprovals) {
            this.requiredApprovals = requiredApprovals;
            return this;
        }

        public Review build() {
            // Enabled only when there is no rejection, the user has not approved, and approvals
            // are below the requirement. Example: with 2 required, approvals {u1} and no rejects,
            // user u2 gets true and user u1 gets false; with approvals {u1, u2}, 2 < 2 fails, so
            // every user gets false.
            this.reviewEnabled = !isRejected() && !isApprovedByUser() && hasInsufficientApprovals();
            return new ReviewImpl(this);
        }

        private boolean isApprovedByUser() {
            return approvalsCollection != null && approvalsCollection.contains(userId);
        }

        private boolean isRejected() {
            return rejectsCollection != null && !rejectsCollection.isEmpty();
        }

        private boolean hasInsufficientApprovals() {
            // A null approvals collection counts as insufficient even when requiredApprovals is 0,
            // whereas an empty collection with 0 required does not.
            return approvalsCollection == null || approvalsCollection.size() < requiredApprovals;
        }

    }
}
