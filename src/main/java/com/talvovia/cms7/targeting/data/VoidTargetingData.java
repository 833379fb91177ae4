/*
 * Carries only a collector id and no data of its own; Jackson builds it from that id.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VoidTargetingData extends AbstractTargetingData {

    @JsonCreator
    public VoidTargetingData(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

}
