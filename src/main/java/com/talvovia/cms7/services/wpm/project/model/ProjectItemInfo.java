/*
 * Common base for project items such as channels and documents, parameterised by the enum type of
 * the actions that apply to them. It holds the item's identity, its project id, per-action flags
 * and the ids of users who approved or rejected it, all readable and writable for JSON mapping.
 * ProjectInfo derives its approval and rejection counts from these collections. createMessage
 * turns the current values into a Message about this item.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talvovia.cms7.services.wpm.project.model.message.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A project item (either a handle or a channel).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ProjectItemInfo<A extends Enum<A>> {

    private String id;
    private String name;
    private String projectId;
    /**
     * These start empty instead of null, so callers that take sizes of or stream these collections
     * work on an item that was never filled.
     */
    private Map<A, ActionFlags> actions = Collections.emptyMap();
    private Collection<String> approveUserIds = Collections.emptyList();
    private Collection<String> rejectUserIds = Collections.emptyList();

    public ProjectItemInfo(final String id,
                           final String name,
                           final String projectId) {
        this.id = id;
        this.name = name;
        this.projectId = projectId;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    public Map<A, ActionFlags> getActions() {
        return actions;
    }

    public void setActions(final Map<A, ActionFlags> actions) {
        this.actions = actions;
    }

    public Collection<String> getApproveUserIds() {
        return approveUserIds;
    }

    public void setApproveUserIds(final Collection<String> approveUserIds) {
        this.approveUserIds = approveUserIds;
    }

    public Collection<String> getRejectUserIds() {
        return rejectUserIds;
    }

    public void setRejectUserIds(final Collection<String> rejectUserIds) {
        this.rejectUserIds = rejectUserIds;
    }

    @JsonIgnore
    public Message createMessage(final String createdBy, final Enum<?> action, final String message) {
        // Carries both the project id and this item's id, and sets no message type. The action
        // must be non-null since its enum name is stored.
        return new Message()
                .setProjectId(getProjectId())
                .setItemId(getId())
                .setName(getName())
                .setCreatedBy(createdBy)
                .setAction(action.name())
                .setMessage(message);
    }

}
