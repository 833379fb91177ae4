/*
 * Scores 1.0 when a visitor's returning or new status matches what a target group asks for, else
 * 0.0. init reduces each group to a flag, true for returning and false for new, and evaluate
 * compares that flag with the visitor data. Groups with bad configuration are logged and left out,
 * so they always score 0.0.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.ReturningVisitorTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturningVisitorScorer implements Scorer<ReturningVisitorTargetingData> {

    private static final Logger log = LoggerFactory.getLogger(ReturningVisitorScorer.class);

    private static final String RETURNING_VISITOR = "returning";
    private static final String NEW_VISITOR = "new";

    /**
     * Only validly configured groups get an entry, and 2 is just the initial capacity.
     */
    private final Map<String, Boolean> targetGroups;

    public ReturningVisitorScorer() {
        targetGroups = new HashMap<>(2);
    }

    public void init(final Map<String, TargetGroup> targetGroups) {
        for(Map.Entry<String, TargetGroup> entry : targetGroups.entrySet()) {
            final String targetGroupId = entry.getKey();
            final Set<String> modes = entry.getValue().getProperties().keySet();
            // A group needs exactly one property key, and its value is ignored.
            if (modes.size() != 1) {
                log.warn("Invalid configuration for target group '{}': expected a property of either '{}' or '{}'", targetGroupId, RETURNING_VISITOR, NEW_VISITOR);
                continue;
            }
            final String mode = modes.iterator().next();
            // The key is matched without regard to case, so Returning or NEW are accepted.
            if(!(mode.equalsIgnoreCase(RETURNING_VISITOR) || mode.equalsIgnoreCase(NEW_VISITOR))) {
                log.warn("Invalid configuration for target group '{}': expected a property of either '{}' or '{}'", targetGroupId, RETURNING_VISITOR, NEW_VISITOR);
                continue;
            }
            this.targetGroups.put(targetGroupId, mode.equalsIgnoreCase(RETURNING_VISITOR));
        }
    }

    @Override
    public double evaluate(String targetGroupId, ReturningVisitorTargetingData targetingData) {
        if(! targetGroups.containsKey(targetGroupId)) {
            return 0.0f;
        }
        if (targetingData == null) {
            return 0.0f;
        }
        final boolean matchReturning = targetGroups.get(targetGroupId);
        final boolean isReturning = targetingData.isReturningVisitor();
        // Example: a group keyed New stores false, so a visitor whose data says not returning
        // scores 1.0.
        if (matchReturning == isReturning) {
            return 1.0f;
        }
        return 0.0f;
    }
}
