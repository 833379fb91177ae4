package com.talvovia.cms7.targeting.experiments.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to compute the scores of the variants of an experiment.
 *
 * For a component having n variants this Sampler samples the weight vector W of the experiment model
 * from its multivariate normal distribution.  In addition the Sampler keeps track of how often a variant j
 * has the highest conversion probability of all variants.  Dividing by the total number of samples taken
 * gives the probability of variant j winning.
 *
 * In addition the Sampler takes the standard normal cumulative distribution of W_i and averages this value over
 * all samples.  This value is the expected P(conversion|variant i) over all possible values of W_i.
 */
public class ExperimentSampler {
    static final Logger log = LoggerFactory.getLogger(ExperimentSampler.class);
    static final double SQRT_2 = Math.sqrt(2);
    static final double SQRT_PI_2 = Math.sqrt(Math.PI / 2);

    private final ExperimentSnapshot experiment;


    /**
     * Given an experiment this will generate a new ExperimentSampler which is responsible for the scores
     * to be displayed in the UI.
     *
     * @param experiment the experiment to sample
     */
    public ExperimentSampler(ExperimentSnapshot experiment) {
        this.experiment = experiment;
    }

    /**
     * Returns the scores which can be used to visualize a live view of how the experiment is performing.
     *
     * @return the scores by variant
     */
    public Map<String, Score> getScores() {
        final List<String> variants = experiment.getExperimentComponent().getVariants();
        // Index 0 holds the baseline weight, so variant weights start at index 1, one per variant
        // in list order.
        final int minIndex = 1;
        final ComponentSampler componentSampler = new ComponentSampler(minIndex, variants.size());

        // First sample the mean weights of the model.
        final ArrayRealVector mu = new ArrayRealVector(experiment.getMu());
        // The mean vector is sampled through the same sampler, so it also counts as one of the
        // 10001 samples behind the confidences and variances.
        componentSampler.sample(mu);
        // Taken after one sample only, so these means are the conversion probabilities at the mean
        // weights.
        final Score[] muScores = componentSampler.getScores();
        // now sample according to the bayesian distribution of the model
        final Random random = new Random();
        final int nsamples = 10000;
        for (int iter = 0; iter < nsamples; iter++) {
            final RealVector weights = experiment.sampleWeights(random);
            componentSampler.sample(weights);
        }

        Score[] scores = componentSampler.getScores();
        Map<String, Score> result = new HashMap<>(variants.size());
        for (int i = 0; i < variants.size(); i++) {
            // The reported mean comes from the mean weights rather than the average over all
            // draws; confidence and variance still come from every draw.
            scores[i].setMean(muScores[i].getMean());
            result.put(variants.get(i), scores[i]);
        }
        return result;
    }

}
