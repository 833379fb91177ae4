/*
 * Identifies the project workflow process by key and declares WpmProjectWorkflowState as the state
 * type read back for its instances.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessReference;

final class WpmProjectWorkflowReference extends AbstractWpmProcessReference<WpmProjectWorkflowState> {


    WpmProjectWorkflowReference(final String processKey) {
        super(processKey);
    }

    @Override
    public Class<WpmProjectWorkflowState> getProcessStateType() {
        return WpmProjectWorkflowState.class;
    }

}
