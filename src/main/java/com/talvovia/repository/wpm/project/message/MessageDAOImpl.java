/*
 * Reads messages through the current user's session and writes new ones through a system session.
 * JCR nodes are turned into Message objects, and Message objects into nodes, by MessageJcrUtils.
 * filter runs the XPath query built by MessageFilter, converts each hit and keeps only the
 * messages the user may view. A node that cannot be converted is logged and skipped. New message
 * nodes are placed under the message's project id at a path taken from the RandomPathGenerator.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MessageDAO}
 */
public class MessageDAOImpl implements MessageDAO {

    private static final Logger log = LoggerFactory.getLogger(MessageDAOImpl.class);
    private final RandomPathGenerator randomPathGenerator;

    public MessageDAOImpl() {
        this(new RandomPathGenerator());
    }

    /**
     * Takes the generator that supplies the random part of each new message node's path.
     */
    MessageDAOImpl(final RandomPathGenerator randomPathGenerator) {
        this.randomPathGenerator = randomPathGenerator;
    }

    @Override
    public Message getById(final String messageId, final Session userSession) throws RepositoryException {

        // Under JCR, an id that does not exist or that the user cannot read ends in
        // ItemNotFoundException, as the interface documents.
        final Node messageNode = userSession.getNodeByIdentifier(messageId);
        return createMessage(messageNode);
    }

    @Override
    public List<Message> filter(final MessageFilter messageFilter, final Session userSession) throws RepositoryException {
        final QueryManager queryManager = userSession.getWorkspace().getQueryManager();
        final Query query = messageFilter.createQuery(queryManager);
        final List<Message> messages = new ArrayList<>();
        // Hits come back newest first, and the query limit is applied before canView drops any
        // messages. With a limit of 10 and two hidden document messages among them, only 8
        // messages are returned.
        for (Node eachNode : JcrUtils.getNodes(query.execute())) {
            try {
                final Message message = createMessage(eachNode);
                if (canView(message, userSession)) {
                    messages.add(message);
                }
            } catch (RepositoryException e) {
                // A single unreadable message node is skipped instead of failing for the other messages
                log.warn("Cannot create a message for node {}, skipping it.", eachNode.getPath(), e);
            }
        }
        return messages;
    }

    /**
     * Only DOCUMENT messages get an extra check: the user's session must be able to resolve the
     * message's item id. Any RepositoryException other than ItemNotFoundException propagates, and
     * filter then skips that message.
     */
    private boolean canView(final Message message, final Session userSession) throws RepositoryException {
        if (message.getType() == MessageType.DOCUMENT) {
            // Additional check for actual access to document
            try {
                return userSession.getNodeByIdentifier(message.getItemId()) != null;
            } catch (ItemNotFoundException e) {
                return false;
            }
        }
        // No further access check necessary, since the access to the message node already has been checked by query manager
        return true;
    }

    @Override
    public String addMessage(final Message message, final Session systemSession) throws RepositoryException {

        // The message is written with the given system session, without an access check.
        final Node messageNode = MessageJcrUtils.createMessageNode(message.getProjectId(), randomPathGenerator.get(), systemSession);
        // Returns the identifier that writeMessage reports for the new node.
        return MessageJcrUtils.writeMessage(messageNode, message);
    }

    private Message createMessage(final Node messageNode) throws RepositoryException {
        final MessageType messageType = MessageJcrUtils.getMessageType(messageNode);
        // Only these three types are read. Any other type reaches the WpmWorkflowException below.
        switch (messageType) {
            case PROJECT:
            case CHANNEL:
            case DOCUMENT:
                return MessageJcrUtils.readMessage(messageNode);
        }
        throw new WpmWorkflowException(new WpmIllegalStateException("Cannot create a message of type " + messageType));
    }
}
