/*
 * Holds the outcome for one document, adding four things to the uuid and name kept by
 * DocumentInfo: a success flag, a published flag, a failure message and a list of DocumentInfo
 * entries for linked unpublished documents.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DocumentReintegrationResult extends DocumentInfo {

    private boolean success;

    @JsonCreator
    public DocumentReintegrationResult(@JsonProperty("uuid") final String uuid,
                                       @JsonProperty("name") final String name) {
        super(uuid, name);
    }

    /**
     * Declared after the constructor but initialized right after the super call, before the
     * constructor body ends, so a fresh result reports true here and false for success until set.
     */
    private boolean gotPublished = true;
    private String failureMsg;
    private List<DocumentInfo> linksToUnpublishedDocuments;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public boolean isGotPublished() {
        return gotPublished;
    }

    public void setGotPublished(final boolean gotPublished) {
        this.gotPublished = gotPublished;
    }

    public String getFailureMsg() {
        return failureMsg;
    }

    public void setFailureMsg(final String failureMsg) {
        this.failureMsg = failureMsg;
    }

    public List<DocumentInfo> getLinksToUnpublishedDocuments() {
        return linksToUnpublishedDocuments;
    }

    public void setLinksToUnpublishedDocuments(final List<DocumentInfo> linksToUnpublishedDocuments) {
        this.linksToUnpublishedDocuments = linksToUnpublishedDocuments;
    }
}
