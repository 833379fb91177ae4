/*
 * MessageValidator with a 10-character limit rejects user messages that are blank or have no text,
 * rejects any message over 10 characters, system ones included, and accepts exactly 10 characters
 * or a system message with no text.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessageValidatorTest {

    @Test
    void userMessagesMustHaveTextAndNoMessageMayBeTooLong() {
        // The limit is inclusive: 10 characters pass and 11 fail.
        MessageValidator validator = new MessageValidator(10);
        assertThrows(WpmIllegalStateException.class, () -> validator.validateMessage(new Message().setMessage("  ")));
        assertThrows(WpmIllegalStateException.class, () -> validator.validateMessage(new Message()));
        assertThrows(WpmIllegalStateException.class, () -> validator.validateMessage(new Message().setMessage("x".repeat(11))));
        assertThrows(WpmIllegalStateException.class,
                () -> validator.validateMessage(new Message().setSystemMessage(true).setMessage("x".repeat(11))));
        assertDoesNotThrow(() -> validator.validateMessage(new Message().setMessage("x".repeat(10))));
        // System messages need no text, unlike user messages.
        assertDoesNotThrow(() -> validator.validateMessage(new Message().setSystemMessage(true)));
    }
}
