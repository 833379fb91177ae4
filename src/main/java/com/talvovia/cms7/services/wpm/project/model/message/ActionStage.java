package com.talvovia.cms7.services.wpm.project.model.message;

/**
 * The outcome of the action a system message reports; it selects the translation of the message.
 */
public enum ActionStage {
    /**
     * A message that reports no action leaves its stage null.
     */
    onCompleted, onError
}
