/*
 * Implements the message service by handing work to injected collaborators. A DAO stores and
 * queries messages, and a localization service is applied to each message read. A validator runs
 * before every write, an event service posts an event after each stored message, and a counter
 * answers per-project totals. Collaborators arrive through setters and none is checked for null,
 * so each must be set before the method that uses it is called.
 */
package com.talvovia.cms7.services.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectMessageEventCounter;
import com.talvovia.repository.wpm.project.message.MessageDAO;
import com.talvovia.repository.wpm.project.message.MessageFilter;
import com.talvovia.repository.wpm.project.message.MessageLocalizationService;
import com.talvovia.repository.wpm.project.message.MessageValidator;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMessageServiceImpl implements ProjectMessageService {

    /**
     * SLF4J Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ProjectMessageServiceImpl.class);
    /**
     * Must be declared before messageValidator because field initializers run in textual order and
     * the validator is built from this value.
     */
    private int maxMessageLength = 1024;
    private MessageDAO messageDAO;
    private ProjectMessageEventCounter projectMessageEventCounter;
    private MessageLocalizationService messageLocalizationService;
    private ProjectEventService projectEventService;
    private MessageValidator messageValidator = new MessageValidator(maxMessageLength);

    public ProjectMessageServiceImpl() {
    }

    /**
     * Rebuilds the validator too, so a new limit such as 2048 applies from the next addMessage;
     * changing only the int would leave the validator at 1024.
     */
    public void setMaxMessageLength(final int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;
        this.messageValidator = new MessageValidator(maxMessageLength);
    }

    public void setMessageDAO(final MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }

    public void setProjectMessageEventCounter(final ProjectMessageEventCounter projectMessageEventCounter) {
        this.projectMessageEventCounter = projectMessageEventCounter;
    }

    public void setMessageLocalizationService(final MessageLocalizationService messageLocalizationService) {
        this.messageLocalizationService = messageLocalizationService;
    }

    public void setProjectEventService(final ProjectEventService projectEventService) {
        this.projectEventService = projectEventService;
    }

    @Override
    public List<Message> filter(final MessageFilter messageFilter, final Session userSession, final Locale locale) {
        // A RepositoryException is logged as a warning with the filter and stack trace, and the
        // caller gets an empty list instead of an exception.
        try {
            final List<Message> messages = messageDAO.filter(messageFilter, userSession);
            messages.forEach(message -> messageLocalizationService.localize(message, locale));
            return messages;
        } catch (RepositoryException e) {
            log.warn("Could not filter messages with '{}'", messageFilter, e);
        }
        return Collections.emptyList();
    }

    @Override
    public String addMessage(final Message message, final Session systemSession) {
        // Validation comes before the DAO write, so a rejected message is not stored and no event
        // is posted; WpmIllegalStateException and RepositoryException from any step reach the
        // caller wrapped in WpmWorkflowException.
        try {
            messageValidator.validateMessage(message);

            final String messageId = messageDAO.addMessage(message, systemSession);

            // The event is built and posted only after the write has returned an id, and it is
            // stamped with the current instant.
            final ProjectMessageEvent event = projectEventService.newInstance(message);
            projectEventService.post(event, Instant.now());

            return messageId;
        } catch (WpmIllegalStateException | RepositoryException e) {
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public long getMessageAddedCount(final String projectId) {
        return projectMessageEventCounter.getAddedCount(projectId);
    }
}
