/*
 * Keeps a visitor's group names in a list under a collector id, built by Jackson through the
 * annotated constructor.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class GroupsTargetingDataImpl extends AbstractTargetingData implements GroupsTargetingData {

    private List<String> groups;

    @JsonCreator
    public GroupsTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
        // The list starts empty, so getGroups returns a list unless setGroups is later given null.
        groups = new ArrayList<>();
    }

    @Override
    public List<String> getGroups() {
        return groups;
    }

    @Override
    public void setGroups(final List<String> groups) {
        // Keeps the given list itself, so later changes by the caller show through getGroups.
        this.groups = groups;
    }
}
