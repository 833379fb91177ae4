package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Transforms {@link JsonNode} to a double array,
 * where at most one value is {@code 1.0} and the others
 * {@code 0.0}.
 */
public class CategoricalFeature extends Feature {
    private final String key;
    private final List<String> values;

    /**
     *
     * @param key    the JSON key to query
     * @param values the possible values
     */
    @JsonCreator
    public CategoricalFeature(
            @JsonProperty("key")String key,
            @JsonProperty("values")List<String> values) {
        // The output length follows the number of configured values, so values must not be null
        // when this is built.
        super(values.size());
        this.key = key;
        this.values = values;
    }

    public double[] getValues(JsonNode request) {
        double[] result = new double[values.size()];
        List<String> candidates = getStrings(request, key);
        for (String value : candidates) {
            // When the same string appears twice in values, indexOf picks the first position, so
            // later duplicates never light up.
            int i = values.indexOf(value);
            if (i >= 0) {
                result[i] = 1;
                // Only the first candidate found in values is marked, which keeps at most one
                // entry at 1; with no match all stay 0.
                break;
            }
        }
        return result;
    }

}
