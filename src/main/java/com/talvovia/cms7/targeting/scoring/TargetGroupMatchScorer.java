package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;
import java.util.Set;

/**
 * Binary scorer, giving 1.0 when the visitor's data matches one of the target group's property
 * names, and 0.0 for an unknown group or no data.
 */
public abstract class TargetGroupMatchScorer<T extends TargetingData> implements Scorer<T> {

    /**
     * The map is stored by reference. Calling evaluate before init throws NullPointerException
     * because the map is still null.
     */
    private Map<String, TargetGroup> targetGroups;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    protected abstract boolean matches(Set<String> propertyNames, T targetingData);

    @Override
    public double evaluate(final String targetGroupId, final T targetingData) {
        final TargetGroup targetGroup = targetGroups.get(targetGroupId);
        if (targetingData == null || targetGroup == null) {
            return 0.0f;
        }
        // Only the property names are passed to matches(), never their values.
        return matches(targetGroup.getProperties().keySet(), targetingData) ? 1.0f : 0.0f;
    }
}
