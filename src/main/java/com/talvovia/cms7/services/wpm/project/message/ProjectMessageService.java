/*
 * Contract for reading and storing project messages: filter returns the messages matching a
 * filter, addMessage stores one and returns its id, and getMessageAddedCount reports a count per
 * project.
 */
package com.talvovia.cms7.services.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.repository.wpm.project.message.MessageFilter;

import java.util.List;
import java.util.Locale;

import javax.jcr.Session;

public interface ProjectMessageService {

    /**
     * @return the messages for the messageFilter
     */
    List<Message> filter(MessageFilter messageFilter, Session userSession, Locale locale);

    /**
     * @return messageId
     */
    String addMessage(Message message, Session systemSession);

    long getMessageAddedCount(String projectId);
}
