/*
 * Scores 1.0 when a visitor's recorded visit count reaches the minimum set for a target group,
 * else 0.0. init parses each group's minVisits property into a map keyed by group id, and evaluate
 * reads that map.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.VisitsTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoyaltyScorer implements Scorer<VisitsTargetingData> {

    private static final Logger log = LoggerFactory.getLogger(LoyaltyScorer.class);
    private Map<String, Integer> minVisits = new HashMap<>();

    public void init(Map<String, TargetGroup> targetGroups) {
        for (Map.Entry<String, TargetGroup> entry : targetGroups.entrySet()) {
            TargetGroup targetGroup = entry.getValue();
            // A missing property fails the whole init, and a non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            String minVisits = targetGroup.getProperties().get("minVisits");

            if (minVisits == null) {
                throw new IllegalArgumentException("Target group " + entry.getKey()
                        + " must be configured with 'minVisits' property");
            }

            // Keyed by the group's own id rather than by the map key used in the error message.
            this.minVisits.put(targetGroup.getId(), Integer.valueOf(minVisits));
        }
    }

    @Override
    public double evaluate(String targetGroupId, VisitsTargetingData targetingData) {
        if (targetingData == null) {
            return 0.0f;
        }

        if (!minVisits.containsKey(targetGroupId)) {
            log.warn("Cannot find target group with id '{}'. Return a score of 0.0", targetGroupId);
            return 0.0f;
        }

        // Example: minVisits 3 with three visits gives 1.0, and with two visits gives 0.0.
        if (targetingData.getVisits().size() >= minVisits.get(targetGroupId)) {
            return 1.0f;
        }
        return 0.0f;
    }
}
