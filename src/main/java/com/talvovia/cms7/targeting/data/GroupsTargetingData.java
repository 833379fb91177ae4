package com.talvovia.cms7.targeting.data;

import java.util.List;

public interface GroupsTargetingData extends TargetingData {

    /**
     * @return The user's group memberships as reported by the authentication domain.
     */
    List<String> getGroups();

    /**
     * Replaces the whole group list; it is not merged with the existing groups.
     */
    void setGroups(List<String> groups);
}
