package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessMessage;

/**
 * Tells a running review process that a reviewer approved, rejected, reset or removed items.
 */
final class WpmProjectReviewMessage extends AbstractWpmProcessMessage<WpmProjectWorkflowState, WpmProjectReviewVariables> {

    WpmProjectReviewMessage(final String processInstanceId) {
        super(processInstanceId);
    }

    @Override
    public String getMessageName() {
        // Sent as the message name to the external process, so it must match the name the process
        // waits for.
        return "Message_WpmReviewResponse";
    }
}
