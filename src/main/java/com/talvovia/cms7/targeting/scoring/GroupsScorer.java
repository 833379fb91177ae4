/*
 * Scores a visitor 1.0 for a target group when any of the visitor's groups appears among that
 * group's property keys, else 0.0. init stores the id-to-group map that evaluate looks up, so init
 * must run before evaluate.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.GroupsTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsScorer implements Scorer<GroupsTargetingData> {

    private static final Logger log = LoggerFactory.getLogger(GroupsScorer.class);

    /**
     * Holds the very map passed to init, not a copy, and stays null until init runs.
     */
    private Map<String, TargetGroup> targetGroups;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    @Override
    public double evaluate(final String targetGroupId, final GroupsTargetingData targetingData) {
        if (targetingData == null) {
            return 0.0f;
        }
        final List<String> visitorGroups = targetingData.getGroups();
        if (visitorGroups == null) {
            return 0.0f;
        }

        if (!targetGroups.containsKey(targetGroupId)) {
            log.warn("Cannot find target group with id '{}'. Return a score of 0.0", targetGroupId);
            return 0.0f;
        }
        final TargetGroup targetGroup = targetGroups.get(targetGroupId);
        // Only property keys are compared and values are ignored. Example: keys {premium, staff}
        // with visitor groups [guest, staff] give 1.0.
        final Set<String> configuredGroups = targetGroup.getProperties().keySet();
        for (String visitorGroup : visitorGroups) {
            if (configuredGroups.contains(visitorGroup)) {
                return 1.0f;
            }
        }
        return 0.0f;
    }
}
