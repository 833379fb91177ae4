package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Transforms a numeric value from a {@link JsonNode} with the
 * {@code log(x + 1)} function. Missing or negative values give 0.
 */
public class MetricFeature extends Feature {
    private final String key;

    /**
     *
     * @param key the JSON key to query
     */
    @JsonCreator
    public MetricFeature(@JsonProperty("key")String key) {
        super(1);
        this.key = key;
    }

    public double[] getValues(JsonNode request) {
        Long value = getLong(request, key);
        // Negative or missing values fall through to 0; adding 1 keeps 0 at log(1) = 0.
        if (value != null && value >= 0) {
            // For example, a value of 9 gives log(10), about 2.30.
            return new double[] { Math.log(value + 1) };
        }
        // A new array of length 1 holds 0.0.
        return new double[1];
    }

}
