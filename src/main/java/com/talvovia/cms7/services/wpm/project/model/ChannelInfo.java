/*
 * Describes one channel in a project, with its mount, locale, branch ids, deletion and
 * modification flags, and a changedBy set. Jackson builds it from the id, name and projectId
 * properties through the annotated constructor, and every other field comes through a setter and
 * stays null or false until set. createMessage builds on the parent's message creation and tags
 * the result as a channel message.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.Collections;
import java.util.Set;

public class ChannelInfo extends ProjectItemInfo<ChannelAction> {

    private String mountId;
    private String locale;
    private String branchId;
    private String branchOf;
    private boolean pendingDeletion;
    /**
     * Starts as the shared immutable empty set, so callers must replace it through the setter
     * rather than add to it; adding would throw UnsupportedOperationException.
     */
    private Set<String> changedBySet = Collections.emptySet();
    private boolean upstreamModified;
    private boolean branchModified;

    @JsonCreator
    public ChannelInfo(@JsonProperty("id") String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("projectId") String projectId) {
        super(id, name, projectId);
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getBranchOf() {
        return branchOf;
    }

    public void setBranchOf(String branchOf) {
        this.branchOf = branchOf;
    }

    public Set<String> getChangedBySet() {
        return changedBySet;
    }

    public void setChangedBySet(final Set<String> changedBySet) {
        this.changedBySet = changedBySet;
    }

    public boolean isUpstreamModified() {
        return upstreamModified;
    }

    public void setUpstreamModified(final boolean upstreamModified) {
        this.upstreamModified = upstreamModified;
    }

    public boolean isBranchModified() {
        return branchModified;
    }

    public void setBranchModified(final boolean branchModified) {
        this.branchModified = branchModified;
    }

    public boolean isPendingDeletion() {
        return pendingDeletion;
    }

    public void setPendingDeletion(final boolean pendingDeletion) {
        this.pendingDeletion = pendingDeletion;
    }

    /**
     * Relies on ProjectItemInfo for the creator, action and text, then sets MessageType.CHANNEL on
     * the built message before returning it.
     */
    @Override
    @JsonIgnore
    public Message createMessage(final String createdBy, final Enum<?> action, final String message) {
        return super.createMessage(createdBy, action, message).setType(MessageType.CHANNEL);
    }
}
