package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;

/**
 * Validates that an action is not 'locked', through the action flags and
 * error_codes attribute, for a specific project/document/channel.
 * <p>
 * The validation is sometimes dependent on the current project state
 * i.e. the already updated ProjectInfo.
 */
public interface ProjectActionValidator {

    /**
     * Validates a ProjectInfo action. Throws WpmWorkflowException if invalid.
     *
     * @param projectInfo the ProjectInfo
     * @param action      the action to validate
     */
    void validateAction(final ProjectInfo projectInfo, final Action action);

    /**
     * Validate DocumentAction. Throws WpmWorkflowException if invalid.
     *
     * @param projectInfo the ProjectInfo
     * @param itemId      the ProjectItemInfo node identifier
     * @param action      the action to validate
     */
    void validateDocumentAction(final ProjectInfo projectInfo, final String itemId, DocumentAction action);

    /**
     * Validate ChannelAction. Throws WpmWorkflowException if invalid.
     *
     * @param projectInfo the ProjectInfo
     * @param itemId      the ProjectItemInfo node identifier
     * @param action      the action to validate
     */
    void validateChannelAction(final ProjectInfo projectInfo, String itemId, ChannelAction action);
}
