package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.Message;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Provides access to creating/retrieving messages.
 */
public interface MessageDAO {

    /**
     * Returns a single message that has id {@code messageId}, or throws a {@link javax.jcr.ItemNotFoundException}
     * when no such message exists.
     *
     * @param messageId the id of the message to retrieve
     * @param userSession the session of the current user
     * @return the message with id {@code messageId}
     * @throws RepositoryException ItemNotFoundException when the message does not exists, other {@link RepositoryException}s
     * to indicate an unexpected system failure
     */
    Message getById(String messageId, Session userSession) throws RepositoryException;

    /**
     * Returns a list of {@link Message}s based on the filter effectively executed as the session's user (so
     * the user can only retrieve messages on which they have access to).
     * @param messageFilter the message filter to filter messages on
     * @param userSession the session of the current user
     * @return a list of messages to which the user has access to
     * @throws javax.jcr.RepositoryException to indicate an unexpected system failure
     */
    List<Message> filter(MessageFilter messageFilter, Session userSession) throws RepositoryException;

    /**
     * Add a {@link Message}.
     * @param message the message to add
     * @param systemSession a system session
     * @return the identifier of the added message
     * @throws javax.jcr.RepositoryException to indicate an unexpected system failure
     */
    String addMessage(Message message, Session systemSession) throws RepositoryException;

}
