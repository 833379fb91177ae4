/*
 * Holds an alter ego's id and its targeting data keyed by collector id, both fixed at
 * construction; getTargetingData returns the very map that was passed in, so callers share it.
 */
package com.talvovia.cms7.targeting.model;

import java.util.Map;

import com.talvovia.cms7.targeting.data.TargetingData;

public class AlterEgoImpl implements AlterEgo {

    private final String id;
    private final Map<String, TargetingData> targetingData;

    public AlterEgoImpl(final String id, final Map<String, TargetingData> targetingData) {
        this.id = id;
        this.targetingData = targetingData;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }
}
