package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TermsTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;

/**
 * Binary scorer, giving 1.0 when a referrer of the visitor matches one of the target group's
 * property names, where "*" stands for any run of characters but whitespace.
 */
public class ReferrerScorer implements Scorer<TermsTargetingData> {

    private Map<String, TargetGroup> targetGroups;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    @Override
    public double evaluate(final String targetGroupId, final TermsTargetingData targetingData) {
        final TargetGroup targetGroup = targetGroups.get(targetGroupId);
        if (targetingData == null || targetGroup == null) {
            return 0.0f;
        }
        return targetGroup.getProperties().keySet().stream().anyMatch(targetingData::containsMatchTerm) ? 1.0f : 0.0f;
    }
}
