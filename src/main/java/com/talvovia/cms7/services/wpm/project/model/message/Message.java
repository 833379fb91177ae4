/*
 * Fluent bean for one entry of a project's message log, in which every setter returns the same
 * instance so that a message is built in one chained expression. The item id and the type tell
 * whether the message concerns the project, a channel or a document. For system messages, the
 * action, its stage and the named properties carry the values that select and fill in a
 * translation.
 */
package com.talvovia.cms7.services.wpm.project.model.message;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A message in a project's log: written by a user, or by the system to report an action.
 */
public class Message {

    private String id;
    private String projectId;
    private String itemId;
    private String name;
    private String createdBy;
    private Calendar created;
    /**
     * Free-form action name; the event service copies it unchanged into the event it builds for
     * this message.
     */
    private String action;
    private ActionStage actionStage;
    private String message;
    /**
     * Starts as an empty mutable map, so callers can add properties to a new message without
     * calling the setter first.
     */
    private Map<String, String> messageProperties = new HashMap<>();
    private boolean systemMessage;
    private MessageType type;

    public String getId() {
        return id;
    }

    public Message setId(final String id) {
        this.id = id;
        // Returns this, as every setter here does, so calls can be chained.
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    public Message setProjectId(final String projectId) {
        this.projectId = projectId;
        return this;
    }

    /**
     * The channel or document the message is about; null for a project message.
     */
    public String getItemId() {
        return itemId;
    }

    public Message setItemId(final String itemId) {
        this.itemId = itemId;
        return this;
    }

    /**
     * The name of the project, channel or document the message is about.
     */
    public String getName() {
        return name;
    }

    public Message setName(final String name) {
        this.name = name;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Message setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public Calendar getCreated() {
        return created;
    }

    public Message setCreated(final Calendar created) {
        this.created = created;
        return this;
    }

    public String getAction() {
        return action;
    }

    public Message setAction(final String action) {
        this.action = action;
        return this;
    }

    public ActionStage getActionStage() {
        return actionStage;
    }

    public Message setActionStage(final ActionStage actionStage) {
        this.actionStage = actionStage;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Message setMessage(final String message) {
        this.message = message;
        return this;
    }

    /**
     * Values that the translation of a system message fills in, by name.
     */
    public Map<String, String> getMessageProperties() {
        return messageProperties;
    }

    public Message setMessageProperties(final Map<String, String> messageProperties) {
        // Copies the given map and turns null into an empty map, so this field is never null and
        // later changes to the caller's map do not show. The getter hands out this copy itself, so
        // changes made through the getter's result do show.
        this.messageProperties = messageProperties == null ? new HashMap<>() : new HashMap<>(messageProperties);
        return this;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public Message setSystemMessage(final boolean systemMessage) {
        this.systemMessage = systemMessage;
        return this;
    }

    public MessageType getType() {
        return type;
    }

    public Message setType(final MessageType type) {
        this.type = type;
        return this;
    }
}
