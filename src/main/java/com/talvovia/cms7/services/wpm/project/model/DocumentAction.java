/*
 * Actions a document in a project can offer, including adding a message.
 */
package com.talvovia.cms7.services.wpm.project.model;

public enum DocumentAction {
    approveDocument,
    rejectDocument,
    resetDocument,
    dissociateDocument,
    addMessage
}
