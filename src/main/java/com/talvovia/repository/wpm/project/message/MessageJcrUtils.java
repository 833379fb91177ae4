/*
 * Maps a project message to and from a JCR node below its project's messages folder.
 * createMessageNode builds the folder chain for a relative path and adds an empty message node.
 * writeMessage fills that node and copies the creation time and node identifier back onto the
 * Message. readMessage rebuilds a Message from the same property names. The free-form message
 * properties are stored as two multi-value properties, names and values, that pair up by index.
 */
package com.talvovia.repository.wpm.project.message;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import com.talvovia.cms7.services.wpm.project.model.message.ActionStage;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import org.hippoecm.repository.util.JcrUtils;

/**
 * Messages are hippowpm:message nodes below hippowpm:messages of their project's node.
 */
final class MessageJcrUtils {

    /**
     * readMessage reads exactly the names writeMessage writes, so both go through these constants
     * and a renamed one must change on both sides.
     */
    static final String MESSAGES = "hippowpm:messages";
    static final String PROJECT_ID = "hippowpm:projectid";
    static final String ITEM_ID = "hippowpm:itemid";
    static final String TYPE = "hippowpm:type";
    static final String CREATED = "hippowpm:created";
    static final String CREATED_BY = "hippowpm:createdBy";
    static final String NAME = "hippowpm:name";
    static final String ACTION = "hippowpm:action";
    static final String ACTION_STAGE = "hippowpm:actionStage";
    static final String MESSAGE = "hippowpm:message";
    static final String SYSTEM_MESSAGE = "hippowpm:systemMessage";
    static final String PROPERTY_NAMES = "hippowpm:propertyNames";
    static final String PROPERTY_VALUES = "hippowpm:propertyValues";

    private MessageJcrUtils() {
    }

    /**
     * Creates the message node at the relative path below the project's messages, with the folders
     * on the way.
     */
    static Node createMessageNode(final String projectId, final String relativePath, final Session session) throws RepositoryException {
        Node parent = ProjectJcrUtils.getProjectNode(projectId, session);
        // Prefixing the messages folder makes it the first segment, so the loop also creates it
        // when the project has none yet; "3f/a9/abc" gives segments messages, 3f, a9 and abc, and
        // only abc becomes the message node.
        final String[] segments = (MESSAGES + "/" + relativePath).split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            // Existing folders are reused, so messages whose paths share a bucket end up under the
            // same folder nodes.
            parent = parent.hasNode(segments[i]) ? parent.getNode(segments[i]) : parent.addNode(segments[i], "hippowpm:messagefolder");
        }
        // The new nodes are only in the session; they persist when the caller saves it.
        return parent.addNode(segments[segments.length - 1], "hippowpm:message");
    }

    static MessageType getMessageType(final Node messageNode) throws RepositoryException {
        // A node without a type reads as PROJECT, the same default writeMessage stores for a null
        // type; a stored name that is not a MessageType constant makes valueOf throw
        // IllegalArgumentException.
        return MessageType.valueOf(JcrUtils.getStringProperty(messageNode, TYPE, MessageType.PROJECT.name()));
    }

    /**
     * Writes the message with the current time as its creation time.
     * @return the identifier of the message node
     */
    static String writeMessage(final Node messageNode, final Message message) throws RepositoryException {
        messageNode.setProperty(PROJECT_ID, message.getProjectId());
        messageNode.setProperty(ITEM_ID, message.getItemId());
        messageNode.setProperty(TYPE, (message.getType() == null ? MessageType.PROJECT : message.getType()).name());
        // The creation time is always now; any created value already on the message is replaced at
        // the end of this method.
        final Calendar created = Calendar.getInstance();
        messageNode.setProperty(CREATED, created);
        messageNode.setProperty(CREATED_BY, message.getCreatedBy());
        messageNode.setProperty(NAME, message.getName());
        messageNode.setProperty(ACTION, message.getAction());
        // JCR removes a property set to null, so a message without a stage leaves no property and
        // readMessage reads it back as null.
        messageNode.setProperty(ACTION_STAGE, message.getActionStage() == null ? null : message.getActionStage().name());
        messageNode.setProperty(MESSAGE, message.getMessage());
        messageNode.setProperty(SYSTEM_MESSAGE, message.isSystemMessage());
        // The map must not be null. Its keySet and values iterate in matching order, so the name
        // and value at the same index belong together.
        final Map<String, String> properties = message.getMessageProperties();
        messageNode.setProperty(PROPERTY_NAMES, properties.keySet().toArray(new String[0]));
        messageNode.setProperty(PROPERTY_VALUES, properties.values().toArray(new String[0]));
        // The caller's message then carries the identifier and creation time without being read
        // back from the node.
        message.setId(messageNode.getIdentifier()).setCreated(created);
        return messageNode.getIdentifier();
    }

    static Message readMessage(final Node messageNode) throws RepositoryException {
        // Missing properties read as empty arrays, so a message written without properties comes
        // back with an empty map.
        final String[] names = JcrUtils.getMultipleStringProperty(messageNode, PROPERTY_NAMES, new String[0]);
        final String[] values = JcrUtils.getMultipleStringProperty(messageNode, PROPERTY_VALUES, new String[0]);
        final Map<String, String> properties = new LinkedHashMap<>();
        // Pairing stops at the shorter array: three names with two values give two entries, and
        // the unpaired name is dropped.
        for (int i = 0; i < names.length && i < values.length; i++) {
            properties.put(names[i], values[i]);
        }
        final String actionStage = JcrUtils.getStringProperty(messageNode, ACTION_STAGE, null);
        // Absent string properties read as null and an absent system flag as false; the stage name
        // goes through ActionStage.valueOf, which throws on an unknown name.
        return new Message()
                .setId(messageNode.getIdentifier())
                .setProjectId(JcrUtils.getStringProperty(messageNode, PROJECT_ID, null))
                .setItemId(JcrUtils.getStringProperty(messageNode, ITEM_ID, null))
                .setType(getMessageType(messageNode))
                .setCreated(JcrUtils.getDateProperty(messageNode, CREATED, null))
                .setCreatedBy(JcrUtils.getStringProperty(messageNode, CREATED_BY, null))
                .setName(JcrUtils.getStringProperty(messageNode, NAME, null))
                .setAction(JcrUtils.getStringProperty(messageNode, ACTION, null))
                .setActionStage(actionStage == null ? null : ActionStage.valueOf(actionStage))
                .setMessage(JcrUtils.getStringProperty(messageNode, MESSAGE, null))
                .setSystemMessage(JcrUtils.getBooleanProperty(messageNode, SYSTEM_MESSAGE, false))
                .setMessageProperties(properties);
    }
}
