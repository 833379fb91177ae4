/*
 * Checks whether a project action, or a document or channel action on a project item, may run. A
 * project action must first appear as a key in the project's action map. Item actions first look
 * up the item by id in the project's document or channel list. All three then share the same flag
 * check, which throws a WpmWorkflowException when the action is refused. The class keeps no state,
 * so one instance can serve every call.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectItemInfo;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.util.Map;
import java.util.Set;

public class ProjectActionValidatorImpl implements ProjectActionValidator {

    @Override
    public void validateAction(final ProjectInfo projectInfo, final Action action) {
        final String id = projectInfo.getId();
        // Needed before the flag check, which calls isAllowed() on the value that get returns, and
        // that value would be null for a missing key.
        if (!projectInfo.getActions().containsKey(action)) {
            String message = String.format("%s unsupported, projectId = %s", action, id);
            // Carries no WpmIllegalStateException cause, so the exception handler reports it with
            // the INTERNAL_SERVER_ERROR code and, since WpmWorkflowException is not in the
            // module's status map, with status 500.
            throw new WpmWorkflowException(message);
        }

        validateActionFlags(action, id, projectInfo.getActions());
    }

    @Override
    public void validateDocumentAction(final ProjectInfo projectInfo, final String itemId,
                                       final DocumentAction action) {

        // Only the first item with a matching id is used; any duplicates are ignored.
        final ProjectItemInfo projectItemInfo = projectInfo.getDocuments().stream()
                .filter(c -> itemId.equals(c.getId()))
                .findFirst()
                .orElseThrow(() -> {
                    final String message = String.format(
                            "%s not allowed because document with id '%s' not part of project '%s'",
                            action, itemId, projectInfo.getId());
                    // Wrapping the WpmIllegalStateException as the cause lets the exception
                    // handler map this case to status 400 with the ACTION_NOT_ALLOWED code.
                    return new WpmWorkflowException(new WpmIllegalStateException(
                            message, ErrorCode.ACTION_NOT_ALLOWED));
                });

        validateActionFlags(action, projectItemInfo.getId(), projectItemInfo.getActions());
    }

    @Override
    public void validateChannelAction(final ProjectInfo projectInfo, final String itemId,
                                      final ChannelAction action) {

        final ProjectItemInfo projectItemInfo = projectInfo.getChannels().stream()
                .filter(c -> itemId.equals(c.getId()))
                .findFirst()
                .orElseThrow(() -> {
                    final String message = String.format(
                            "%s not allowed because channel with id '%s' not part of project '%s'",
                            action, itemId, projectInfo.getId());
                    return new WpmWorkflowException(new WpmIllegalStateException(
                            message, ErrorCode.ACTION_NOT_ALLOWED));
                });

        validateActionFlags(action, projectItemInfo.getId(), projectItemInfo.getActions());
    }

    /**
     * The enum type parameter lets one check serve the Action, DocumentAction and ChannelAction
     * maps.
     */
    private <A extends Enum<A>> void validateActionFlags(
            final A action, final String id, final Map<A, ActionFlags> actionFlagsMap) {

        ActionFlags actionFlags = actionFlagsMap.get(action);
        // Tested first, so a refused action reports only ACTION_NOT_ALLOWED even if its flags also
        // carry error codes.
        if (!actionFlags.isAllowed()) {
            String message = String.format("%s not allowed, itemId = %s", action, id);
            throw new WpmWorkflowException(new WpmIllegalStateException(
                    message, ErrorCode.ACTION_NOT_ALLOWED));
        }
        Set<String> errorCodes = actionFlags.getErrorCodes();
        // An allowed action is still rejected if it has any error codes; the whole set is passed
        // on, so two codes here reach the client as two codes.
        if (!errorCodes.isEmpty()) {
            String message = String.format("%s not allowed, itemId = %s", action, id);
            throw new WpmWorkflowException(new WpmIllegalStateException(message, errorCodes));
        }
    }
}
