package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.data.TermsTargetingData;

import java.util.Set;

/**
 * Scores 1.0 when a referrer of the visitor matches one of the target group's property names,
 * where "*" stands for any run of characters but whitespace.
 */
public class ReferrerScorer extends TargetGroupMatchScorer<TermsTargetingData> {

    @Override
    protected boolean matches(final Set<String> propertyNames, final TermsTargetingData targetingData) {
        // One matching property name is enough. A group with no property names never matches and
        // scores 0.
        return propertyNames.stream().anyMatch(targetingData::containsMatchTerm);
    }
}
