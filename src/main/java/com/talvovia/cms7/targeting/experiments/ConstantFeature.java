/*
 * Supplies a one-value feature that yields 1.0 for every request, ignoring its content.
 */
package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.databind.JsonNode;

public class ConstantFeature extends Feature {

    public ConstantFeature() {
        super(1);
    }

    public double[] getValues(JsonNode request) {
        return new double[] { 1d };
    }

}
