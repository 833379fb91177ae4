/*
 * Message telling a running project workflow process instance that its review request was
 * cancelled.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessMessage;

final class WpmProjectCancelMessage extends AbstractWpmProcessMessage<WpmProjectWorkflowState, WpmProjectCancelVariables> {

    WpmProjectCancelMessage(final String processInstanceId) {
        super(processInstanceId);
    }

    @Override
    public String getMessageName() {
        return "Message_WpmRequestCancelled";
    }
}
