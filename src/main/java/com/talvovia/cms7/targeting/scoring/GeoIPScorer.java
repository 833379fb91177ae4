package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.data.GeoIPTargetingData;

import java.util.Set;

/**
 * Scores 1.0 when one location value of the visitor (its city, country code or continent code) is
 * one of the target group's property names.
 */
public abstract class GeoIPScorer extends TargetGroupMatchScorer<GeoIPTargetingData> {

    protected abstract String getLocation(GeoIPTargetingData targetingData);

    @Override
    protected boolean matches(final Set<String> propertyNames, final GeoIPTargetingData targetingData) {
        // The null check comes first so that contains(null) is never called, since some Set
        // implementations throw on it.
        return getLocation(targetingData) != null && propertyNames.contains(getLocation(targetingData));
    }
}
