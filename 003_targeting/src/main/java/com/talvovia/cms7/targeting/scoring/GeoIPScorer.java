package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.GeoIPTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;

/**
 * Binary scorer, giving 1.0 when one location value of the visitor (its city, country code or
 * continent code) is one of the target group's property names.
 */
public abstract class GeoIPScorer implements Scorer<GeoIPTargetingData> {

    private Map<String, TargetGroup> targetGroups;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    protected abstract String getLocation(GeoIPTargetingData targetingData);

    @Override
    public double evaluate(final String targetGroupId, final GeoIPTargetingData targetingData) {
        final TargetGroup targetGroup = targetGroups.get(targetGroupId);
        if (targetingData == null || targetGroup == null || getLocation(targetingData) == null) {
            return 0.0f;
        }
        return targetGroup.getProperties().containsKey(getLocation(targetingData)) ? 1.0f : 0.0f;
    }

}
