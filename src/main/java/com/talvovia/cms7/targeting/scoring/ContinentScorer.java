package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.data.GeoIPTargetingData;

/**
 * Scores 1.0 when the visitor's continent code is one of the target group's property names.
 */
public class ContinentScorer extends GeoIPScorer {

    @Override
    protected String getLocation(final GeoIPTargetingData targetingData) {
        // A null continent never matches, because GeoIPScorer checks for null first.
        return targetingData.getContinent();
    }
}
