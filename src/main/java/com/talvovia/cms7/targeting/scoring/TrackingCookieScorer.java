/*
 * Turns each target group into a flag, true when it carries the enabled key and false when it
 * carries the disabled key, and evaluate scores 1.0 when the visitor's consent value equals that
 * flag. Groups with both keys or neither are logged and skipped, so they always score 0.0.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TrackingCookieTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scores visitors based on whether they have given consent for the visitor tracking cookie
 */
public class TrackingCookieScorer implements Scorer<TrackingCookieTargetingData> {

    private static final Logger log = LoggerFactory.getLogger(TrackingCookieScorer.class);

    public static final String ENABLED_PROP = "enabled";
    public static final String DISABLED_PROP = "disabled";

    /**
     * Holds only correctly configured groups, keyed by target group id, and entries are never
     * removed.
     */
    private final Map<String, Boolean> groups;

    public TrackingCookieScorer() {
        groups = new HashMap<>(2);
    }

    public void init(final Map<String, TargetGroup> targetGroups) {

        for (Map.Entry<String, TargetGroup> entry : targetGroups.entrySet()) {
            final String id = entry.getKey();
            final TargetGroup group = entry.getValue();
            final boolean enabledPresent = group.getProperties().containsKey(ENABLED_PROP);
            final boolean disabledPresent = group.getProperties().containsKey(DISABLED_PROP);
            // True when both keys are present or both are missing, and the property values are
            // never read.
            if (enabledPresent == disabledPresent) {
                log.warn("Target group {} should contain either key {} or key {}", id, ENABLED_PROP, DISABLED_PROP);
                continue;
            }

            groups.put(id, enabledPresent);
        }
    }

    @Override
    public double evaluate(final String targetGroupId, final TrackingCookieTargetingData targetingData) {

        // Example: a group with the disabled key stores false, so a visitor who has not consented
        // scores 1.0.
        final Boolean referenceValue = groups.get(targetGroupId);
        if (referenceValue == null) {
            // don't know about this group, return 0
            return 0.0f;
        }

        // A visitor without tracking-cookie data matches no group.
        return targetingData != null && targetingData.getVisitorConsents() == referenceValue ? 1.0f : 0.0f;
    }
}
