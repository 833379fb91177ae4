/*
 * Scores a request as a linear sum: each feature turns the request JSON into a value vector, the
 * vectors are laid end to end in list order, and the result is dotted with a flat weight array
 * fixed at construction. ExperimentSnapshot.sample builds one from freshly sampled weights.
 */
package com.talvovia.cms7.targeting.experiments.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.experiments.ConversionModel;
import com.talvovia.cms7.targeting.experiments.Feature;

import java.util.List;

import org.apache.commons.math3.linear.RealVector;

/**
 * A ConversionModel implementation based on running experiments.
 */
public class ExperimentConversionModel implements ConversionModel  {

    /**
     * Turns a request log entry into the JSON that the features read, alike for serving and training.
     */
    public static final ObjectMapper REQUEST_MAPPER = new ObjectMapper();

    private List<? extends Feature> features;
    private double[] weights;


    public ExperimentConversionModel(final List<? extends Feature> features, final RealVector weights) {
        this.features = features;
        this.weights = weights.toArray();
    }
    @Override
    public double getValue(final JsonNode request) {
        double value = 0;
        // The index runs across all features, so features yielding 2 and 3 values use weights 0–1
        // and 2–4; fewer weights than values in total throws ArrayIndexOutOfBoundsException.
        int index = 0;
        for(Feature feature : features) {
            double[] x = feature.getValues(request);
            for(double entry : x) {
                value += weights[index++] * entry;
            }
        }
        return value;
    }

    double[] getWeights() {
        return weights;
    }

}
