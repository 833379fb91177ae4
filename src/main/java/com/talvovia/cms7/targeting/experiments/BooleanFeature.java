package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Transforms {@link JsonNode} to a double array of length 1,
 * holding 1 if any value at the key matches the configured value, 0 otherwise.
 */
public class BooleanFeature extends Feature {
    private final String key;
    private final String value;

    /**
     *
     * @param key  the JSON key to query
     * @param value the value to match
     */
    @JsonCreator
    public BooleanFeature(
            @JsonProperty("key")String key,
            @JsonProperty("value")String value) {
        // The output is always a single value, 1 on a match and 0 otherwise.
        super(1);
        this.key = key;
        this.value = value;
    }

    public double[] getValues(JsonNode request) {
        List<String> candidates = getStrings(request, key);
        for (String value : candidates) {
            // Matching stops at the first candidate equal to the configured value, so repeated
            // matches still yield 1, and a missing key yields 0.
            if (this.value.equals(value)) {
                return new double[]{1};
            }
        }
        return new double[]{0};
    }

}
