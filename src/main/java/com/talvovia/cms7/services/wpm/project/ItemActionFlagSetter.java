/*
 * Base class that holds a project and a flag saying whether workflow state is present. getReview
 * builds a Review from the item's approving and rejecting user ids, the project's current user id
 * and its required approvals, treating null as 0. Without workflow state it returns null.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectItemInfo;

import java.util.Optional;

abstract class ItemActionFlagSetter {
    protected final ProjectInfo projectInfo;
    private final boolean hasWorkflowState;

    ItemActionFlagSetter(final ProjectInfo projectInfo, final boolean hasWorkflowState) {
        this.projectInfo = projectInfo;
        this.hasWorkflowState = hasWorkflowState;
    }

    final Review getReview(final ProjectItemInfo<?> projectItemInfo) {
        if (hasWorkflowState) {
            return new ReviewImpl.Builder(projectItemInfo.getId())
                    .approvals(projectItemInfo.getApproveUserIds())
                    .rejects(projectItemInfo.getRejectUserIds())
                    .userId(projectInfo.getUserId())
                    .requiredApprovals(Optional.ofNullable(projectInfo.getRequiredApprovals()).orElse(0))
                    .build();
        }
        return null;
    }
}
