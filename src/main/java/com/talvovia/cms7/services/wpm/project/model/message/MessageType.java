package com.talvovia.cms7.services.wpm.project.model.message;

/**
 * What a message is about: the project, one of its channels or one of its documents.
 */
public enum MessageType {
    /**
     * PROJECT goes with a null itemId; CHANNEL and DOCUMENT go with the id of the item.
     */
    PROJECT, CHANNEL, DOCUMENT
}
