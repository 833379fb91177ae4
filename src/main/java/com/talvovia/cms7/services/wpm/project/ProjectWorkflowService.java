/*
 * Declares the review workflow operations on a project and its items: requesting and cancelling a
 * review, approving, rejecting, resetting and removing single items, and reading an item's review
 * state. Rejection carries a Message and a JCR Session instead of a user id; the other item
 * operations take the acting user id.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.message.Message;

import java.util.Optional;

import javax.jcr.Session;

public interface ProjectWorkflowService {

    /**
     * Request review.
     */
    void requestReview(String userId, ProjectInfo projectInfo);

    /**
     * Approve item.
     */
    void approveItem(String userId, Project project, String itemId);

    /**
     * Reject item.
     */
    void rejectItem(Project project, Message rejectMessage, final Session systemSession);

    /**
     * Reset item.
     */
    void resetItem(String userId, Project project, String itemId);

    /**
     * Remove item.
     */
    void removeItem(String userId, Project project, String itemId);

    /**
     * Cancel review request.
     */
    void cancelReview(String userId, ProjectInfo projectInfo);

    /**
     * Get review state of an item.
     */
    Optional<Review> getReviewState(String userId, Project project, String itemId);
}
