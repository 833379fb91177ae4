package com.talvovia.cms7.targeting.experiments.model;

import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.special.Erf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates expected values by sampling the probability that a component is the variant with highest conversion.
 */
class ComponentSampler {

    private static Logger log = LoggerFactory.getLogger(ComponentSampler.class);

    private final int minIndex;
    private final int numVariants;

    private final double[] wins;
    private final double[] sums;
    private final double[] squareSums;

    private int sampleSize = 0;

    /**
     * Creates a sampler for a subset of the entries in the mu vector starting at minIndex until
     * minIndex + (numVariants - 1).
     *
     * @param minIndex the index of the first variant in the mu vector
     * @param numVariants the number of variants
     */
    ComponentSampler(int minIndex, int numVariants) {
        this.minIndex = minIndex;
        this.numVariants = numVariants;
        wins = new double[numVariants];
        sums = new double[numVariants];
        squareSums = new double[numVariants];
    }

    /**
     * Sample this weight vector once.
     *
     * @param weights the weight vector
     */
    void sample(RealVector weights) {
        // Starts at variant 0; because the guard below is strict, ties keep the earliest variant
        // as winner.
        int winner = 0;
        double winningRate = Double.MIN_VALUE;
        // Entry 0 of the weight vector is the shared baseline and is added to every variant's own
        // weight, so each variant's score is baseline plus its offset.
        final double offset = weights.getEntry(0);

        for (int i = 0; i < numVariants; i++) {
            final double weight = weights.getEntry(minIndex + i) + offset;
            final double pconv = 0.5 * Erf.erfc(- weight / ExperimentSampler.SQRT_2); // standard normal CDF of weight
            sums[i] += pconv;
            squareSums[i] += pconv * pconv;
            if (winningRate < pconv) {
                winner = i;
                winningRate = pconv;
            }
        }

        sampleSize++;
        // Wins, sums and square sums all accumulate across every call; a sampler never resets, so
        // each call adds one more sample.
        wins[winner] += 1;
    }

    Score[] getScores() {
        final Score[] normalizedScores = new Score[numVariants];

        for (int i = 0; i < numVariants; i++) {
            // With no samples taken this divides zero by zero and yields NaN, unlike mean and
            // variance, which fall back to -1 and Double.MAX_VALUE.
            final double confidence = wins[i] / (double) sampleSize;
            final double mean = sampleSize > 0 ? sums[i] / (double) sampleSize : -1;
            // Variance is E[p^2] - E[p]^2 over the samples; for example, values 0.2 and 0.4 give
            // 0.1 - 0.09 = 0.01.
            final double variance = sampleSize > 0
                    ? (squareSums[i] / (double) sampleSize) - (mean * mean)
                    : Double.MAX_VALUE;
            final Score result = new Score(confidence, mean, variance);
            normalizedScores[i] = result;
        }

        return normalizedScores;
    }
}
