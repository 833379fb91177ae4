/*
 * Bundles the inputs of a merge: the project info, a host name, channel merge requests keyed by
 * string, and a user id, all set through plain setters.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.talvovia.cms7.services.wpm.project.Project;

import java.util.Map;

public class MergeDTO {

    private ProjectInfo projectInfo;
    private String hostname;
    private Map<String, ChannelMergeRequest> channelMergeRequests;
    private String userId;

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    /**
     * Reads the project through projectInfo, so it throws NullPointerException unless
     * setProjectInfo was called with a non-null value.
     */
    public Project getProject() {
        return projectInfo.getProject();
    }

    public void setProjectInfo(final ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public Map<String, ChannelMergeRequest> getChannelMergeRequests() {
        return channelMergeRequests;
    }

    public void setChannelMergeRequests(final Map<String, ChannelMergeRequest> channelMergeRequests) {
        this.channelMergeRequests = channelMergeRequests;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
