/*
 * Checks a message's text before it is stored: only a message that is not a system message must
 * have non-blank text, while the length limit applies to every message.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;

import org.apache.commons.lang.StringUtils;

/**
 * Refuses a message a user wrote that is empty, and any message text longer than the maximum.
 */
public class MessageValidator {

    private final int maxMessageLength;

    public MessageValidator(final int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;
    }

    public void validateMessage(final Message message) throws WpmIllegalStateException {
        final String text = message.getMessage();
        // StringUtils.isBlank counts null, empty and whitespace-only text as blank; system
        // messages skip this check and may carry no text.
        if (!message.isSystemMessage() && StringUtils.isBlank(text)) {
            throw new WpmIllegalStateException("A message must not be empty");
        }
        // Text exactly at the maximum passes; with a maximum of 10, an 11-character text fails
        // with "but has 11".
        if (text != null && text.length() > maxMessageLength) {
            throw new WpmIllegalStateException(String.format("A message must not be longer than %d characters, but has %d",
                    maxMessageLength, text.length()));
        }
    }
}
