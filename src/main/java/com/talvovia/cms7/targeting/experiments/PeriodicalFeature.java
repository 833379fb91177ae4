package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Transforms a {@link JsonNode} numeric value into cos and sin values
 * over the given period, so that values one period apart map to the same output.
 */
public class PeriodicalFeature extends Feature {
    private final String key;
    private final double period;

    /**
     *
     * @param key the JSON key to query
     * @param period the measure of periodicity
     */
    @JsonCreator
    public PeriodicalFeature(@JsonProperty("key")String key,
                             @JsonProperty("period")double period) {
        // Two outputs, cos and sin, are needed together so that each phase maps to a distinct
        // point.
        super(2);
        this.key = key;
        this.period = period;
    }

    public double[] getValues(JsonNode request) {
        Long value = getLong(request, key);
        if (value != null) {
            // With period 7, values 3 and 10 give the same pair; a period of 0 gives NaN or
            // infinite angles.
            return new double[] {
                    Math.cos(Math.PI * 2 * value / period),
                    Math.sin(Math.PI * 2 * value / period)
            };
        }
        // A missing or ambiguous value gives the pair (0, 0), which no real phase produces.
        return new double[2];
    }

}
