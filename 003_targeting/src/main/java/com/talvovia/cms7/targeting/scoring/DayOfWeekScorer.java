package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.DayOfWeekTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;

/**
 * Binary scorer, giving 1.0 when the day of week of the visitor's last visit is one of the target
 * group's property names: zero-based day indices, "0" for Sunday.
 */
public class DayOfWeekScorer implements Scorer<DayOfWeekTargetingData> {

    private Map<String, TargetGroup> targetGroups;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    @Override
    public double evaluate(final String targetGroupId, final DayOfWeekTargetingData targetingData) {
        final TargetGroup targetGroup = targetGroups.get(targetGroupId);
        if (targetingData == null || targetGroup == null) {
            return 0.0f;
        }
        return targetGroup.getProperties().containsKey(String.valueOf(targetingData.getLastVisitDayOfWeek())) ? 1.0f : 0.0f;
    }
}
