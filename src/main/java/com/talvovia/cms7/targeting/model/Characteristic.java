/*
 * Defines a characteristic with target groups keyed by id, scores targeting data against a chosen
 * group, and gives that group's normalization, a scorer and a collector id.
 */
package com.talvovia.cms7.targeting.model;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Map;

public interface Characteristic {

    public String getId();

    public Map<String, TargetGroup> getTargetGroups();

    public double evaluate(String targetGroupId, Map<String, TargetingData> targetingData);

    public double getNormalization(String targetGroupId);

    public Scorer getScorer();

    public String getCollectorId();

}
