/*
 * Describes one document in a project: a readable flag, path, state, holder id and name, last
 * modification date, modifiedBy value and document type. Jackson creates it from id, name and
 * projectId through the annotated constructor, and the remaining fields arrive through setters and
 * stay null or false until set. createMessage tags messages built by the parent as document
 * messages.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.Calendar;

public class DocumentItemInfo extends ProjectItemInfo<DocumentAction> {

    private boolean readable;
    private String path;
    private String state;
    private String holderId;
    private String holderName;
    /**
     * Calendar is mutable and both accessors pass the same instance along, so changes to a
     * returned Calendar alter this item's date.
     */
    private Calendar lastModificationDate;
    private String modifiedBy;
    private String documentType;

    public Calendar getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(final Calendar lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    /**
     * Stores the value that getModifiedBy returns.
     */
    public void setLastModifiedBy(final String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final String documentType) {
        this.documentType = documentType;
    }

    @JsonCreator
    public DocumentItemInfo(@JsonProperty("id") String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("projectId") String projectId) {
        super(id, name, projectId);
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHolderId() {
        return holderId;
    }

    public void setHolderId(String holderId) {
        this.holderId = holderId;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Delegates creator, action and text to ProjectItemInfo, then marks the built message as
     * MessageType.DOCUMENT.
     */
    @Override
    @JsonIgnore
    public Message createMessage(final String createdBy, final Enum<?> action, final String message) {
        return super.createMessage(createdBy, action, message).setType(MessageType.DOCUMENT);
    }
}
