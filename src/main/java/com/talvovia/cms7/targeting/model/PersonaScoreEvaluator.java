/*
 * Scores a map of targeting data and supplies a normalization value.
 */
package com.talvovia.cms7.targeting.model;

import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Map;

public interface PersonaScoreEvaluator {

    public double evaluate(Map<String, TargetingData> targetingData);

    public double normalize();

}
