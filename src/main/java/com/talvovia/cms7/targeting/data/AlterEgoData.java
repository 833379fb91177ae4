/*
 * Holds a map from string keys to TargetingData, which Jackson fills from the JSON "targetingData"
 * property through the constructor.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class AlterEgoData {

    private Map<String, TargetingData> targetingData;

    public AlterEgoData(@JsonProperty("targetingData") final Map<String, TargetingData> targetingData) {
        this.targetingData = targetingData;
    }

    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }
}
