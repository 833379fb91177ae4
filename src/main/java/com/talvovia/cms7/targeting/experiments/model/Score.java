package com.talvovia.cms7.targeting.experiments.model;

/**
 * The sampled performance of one variant: how often it won (confidence), and the mean and
 * variance of its conversion probability.
 */
public class Score {

    private final double confidence;
    /**
     * Mean is the only mutable field; setMean replaces it while confidence and variance keep their
     * sampled values.
     */
    private double mean;
    private final double variance;

    /**
     * With no samples, ComponentSampler passes NaN, -1 and Double.MAX_VALUE here.
     */
    public Score(final double confidence, final double mean, final double variance) {
        this.confidence = confidence;
        this.mean = mean;
        this.variance = variance;
    }

    public double getConfidence() {
        return confidence;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(final double mean) {
        this.mean = mean;
    }

    public double getVariance() {
        return variance;
    }
}
