/*
 * Mutable bean for one experiment variant: its id and name, a confidence, the mean and variance of
 * its results, and a visitor segment.
 */
package com.talvovia.cms7.targeting.rest.model;

public class VariantRepresentation {
    private String variantName;
    /**
     * Boxed, so it stays null until set, whereas the primitive mean and variance read 0.0.
     */
    private Double confidence;
    private String variantId;
    /**
     * Stored exactly as passed to setMean; nothing here computes it or the variance from
     * underlying data.
     */
    private double mean;
    private double variance;
    private String visitorSegment;

    public String getVariantName() {
        return variantName;
    }

    public void setVariantName(final String variantName) {
        this.variantName = variantName;
    }

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(final Double confidence) {
        this.confidence = confidence;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(final String variantId) {
        this.variantId = variantId;
    }

    public void setMean(final double mean) {
        this.mean = mean;
    }

    public double getMean() {
        return mean;
    }

    public double getVariance() {
        return variance;
    }

    public void setVariance(final double variance) {
        this.variance = variance;
    }

    public String getVisitorSegment() {
        return visitorSegment;
    }

    public void setVisitorSegment(final String visitorSegment) {
        this.visitorSegment = visitorSegment;
    }
}
