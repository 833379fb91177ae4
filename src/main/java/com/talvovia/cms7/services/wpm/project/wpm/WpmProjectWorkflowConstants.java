/*
 * Review result values that WpmProjectWorkflowServiceImpl puts in a review message, one per item
 * action: approve, reject, reset and remove.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

final class WpmProjectWorkflowConstants {

    private WpmProjectWorkflowConstants() {
    }

    static final String REJECT_ITEMS = "REJECT_ITEMS";
    static final String APPROVE_ITEMS = "APPROVE_ITEMS";
    static final String RESET_ITEMS = "RESET_ITEMS";
    static final String REMOVE_ITEMS = "REMOVE_ITEMS";
}
