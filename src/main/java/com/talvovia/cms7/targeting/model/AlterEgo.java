/*
 * Gives an id and a map of targeting data keyed by string.
 */
package com.talvovia.cms7.targeting.model;

import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Map;

public interface AlterEgo {

    public String getId();

    public Map<String, TargetingData> getTargetingData();

}
