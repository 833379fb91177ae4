/*
 * Request data for merging one channel, naming its mount, an overwrite flag and a list of conflict
 * resolutions of the MergeResult.Conflict type.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talvovia.cms7.services.hst.MergeResult;

import java.util.List;

/**
 * Unknown JSON properties are skipped on deserialization instead of failing, and any field absent
 * from the input stays null or false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelMergeRequest {

    private String mountId;
    private boolean overwrite;
    private List<MergeResult.Conflict> conflictsResolution;

    public String getMountId() {
        return mountId;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(final boolean overwrite) {
        this.overwrite = overwrite;
    }

    public List<MergeResult.Conflict> getConflictsResolution() {
        return conflictsResolution;
    }

    public void setConflictsResolution(final List<MergeResult.Conflict> conflictsResolution) {
        this.conflictsResolution = conflictsResolution;
    }
}
