package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Computes products of feature values extracted with the
 * various composing {@link Feature} objects.
 */
public class ProductFeature extends Feature {
    private final List<Feature> features;

    /**
     * An empty list gives length 1, matching the single 1 that getValues starts from.
     */
    static int computeLength(List<Feature> features) {
        int result = 1;
        for (Feature feature : features) {
            result *= feature.length();
        }
        return result;
    }

    /**
     * The length of the output is the product of the length of
     * each of the {@code features} individually.
     *
     * @param features the features that this product feature is composed of.
     */
    public ProductFeature(List<Feature> features) {
        super(computeLength(features));
        this.features = features;
    }

    public double[] getValues(JsonNode request) {
        double[] result = new double[] { 1 };
        for (Feature feature : features) {
            // Each step forms every pairwise product in order, so features of lengths 2 and 3 give
            // 6 values, the last feature varying fastest.
            double[] newResult = new double[result.length * feature.length()];
            double[] values = feature.getValues(request);
            int i = 0;
            for (double v1 : result) {
                for (double v2 : values) {
                    newResult[i++] = v1 * v2;
                }
            }
            result = newResult;
        }
        return result;
    }

}
