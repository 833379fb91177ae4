package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Maps a request's features to a conversion rate.
 */
public interface ConversionModel {

    /**
     * Returns the conversion rate for the given request.
     */
    public double getValue(JsonNode request);

}
