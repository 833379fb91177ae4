/*
 * Holds an experiment's id, times, features, state, goal and weight distribution (mean mu,
 * covariance sigma) in memory, and computes the lower Cholesky factor of sigma once in the
 * constructor so that weights can be drawn many times cheaply. sampleWeights turns uniform doubles
 * into standard normals and maps them through that factor and mu. sample wraps such a draw with
 * the features in an ExperimentConversionModel. The static factory from looks up the goal and
 * returns null instead of throwing when the goal is missing or the repository fails.
 */
package com.talvovia.cms7.targeting.experiments.model;

import com.talvovia.cms7.targeting.experiments.ConversionModel;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentComponent;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.Feature;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jcr.RepositoryException;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes all information needed to process an experiment into memory.
 * In particular, it calculates the Cholesky decomposition of the covariance matrix used when sampling weights.
 *
 */
public class ExperimentSnapshot implements Experiment {
    private static final Logger log = LoggerFactory.getLogger(ExperimentSnapshot.class);
    /**
     * Standard normal (mean 0, deviation 1), used through its inverse CDF to turn uniform doubles
     * into standard normal draws.
     */
    private static final RealDistribution NORMAL_DISTRIBUTION = new NormalDistribution();

    private final String id;
    private final long startTime;
    private final long stopTime;
    private final List<? extends Feature> features;
    private final RealVector mu;
    private final RealMatrix sigma;
    /**
     * Lower triangular L with L times its transpose equal to the symmetrized sigma; sampleWeights
     * depends on it.
     */
    private final RealMatrix l;
    private final ExperimentComponent experimentComponent;
    private final ExperimentState state;
    private Goal goal;


    public ExperimentSnapshot(final JcrExperiment experiment, final Goal goal) throws RepositoryException {
        this(experiment.getId(),
                experiment.getStartTime(),
                experiment.getStopTime(),
                experiment.getFeatures(),
                experiment.getMu(),
                experiment.getSigma(),
                experiment.getExperimentComponent(),
                experiment.getState(),
                goal);
    }

    /**
     * No dimensions are checked here; sigma must be square and its symmetric part positive
     * definite, or CholeskyDecomposition throws and no snapshot is built.
     */
    ExperimentSnapshot(final String id, final long startTime, final long stopTime,
                       final List<? extends Feature> features, final RealVector mu, RealMatrix sigma, final ExperimentComponent experimentComponent,
                       final ExperimentState state, final Goal goal) {
        this.id = id;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.features = features;
        this.experimentComponent = experimentComponent;
        this.state = state;
        this.mu = mu;
        this.sigma = sigma;
        this.goal = goal;
        // A null goal is allowed here, though the factory from never passes one; the goal is made
        // read-only only when the state is in VALID_STATES.
        if (this.goal != null && VALID_STATES.contains(state)) {
            this.goal.setReadOnly(true);
        }

        // sigma needs to be a symmetric matrix for the Cholesky decomposition to work, so just average with the
        // transpose.
        RealMatrix sym = sigma.add(sigma.transpose()).scalarMultiply(0.5);
        // For example sigma [[2,1],[0,2]] becomes [[2,0.5],[0.5,2]] before factoring.
        l = new CholeskyDecomposition(sym).getL();
    }

    RealMatrix getCholeskyDecompositionLowerTriangle() {
        return l;
    }

    List<? extends Feature> getFeatures() {
        return features;
    }

    public ConversionModel sample(Random random) {
        return new ExperimentConversionModel(features, sampleWeights(random));
    }

    /**
     * Draws n independent standard normals z, n being the length of mu, and returns L z + mu,
     * whose covariance is L times its transpose. In one dimension with sigma [[4]], L is [[2]];
     * with mu 1 and z -0.5 the result is 0. Each call draws afresh from the given Random.
     */
    RealVector sampleWeights(Random random) {
        // sample elements from a unit normal distribution
        RealVector vector = new ArrayRealVector(mu.getDimension())
                .mapToSelf((x) -> NORMAL_DISTRIBUTION.inverseCumulativeProbability(random.nextDouble()));

        // transform to multi-dimensional normal distribution
        return l.operate(vector).add(mu);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the same field as getExperimentComponent.
     */
    public ExperimentComponent getComponent() {
        return experimentComponent;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public double[] getMu() {
        return mu.toArray();
    }

    public double[][] getSigma() {
        return sigma.getData();
    }

    public ExperimentState getState() {
        return state;
    }

    public ExperimentComponent getExperimentComponent() {
        return experimentComponent;
    }

    public Goal getGoal() {
        return goal;
    }

    /**
     * Factory method.
     * @param jcrExperiment source experiment
     * @param goals goals by id
     * @return an experiment snapshot or null, in case the experiment could not be loaded for some reason
     */
    public static ExperimentSnapshot from(final JcrExperiment jcrExperiment, final Map<String, Goal> goals) {
        // A missing goal is logged and gives null; a RepositoryException from the goal id lookup
        // or from building the snapshot is caught below and also gives null.
        try {
            final String goalId = jcrExperiment.getGoalId();
            final Goal goal = goals.get(goalId);
            if (goal == null) {
                log.warn("Cannot find goal '{}' used by the experiment '{}'", goalId, jcrExperiment.getNodeName());
                return null;
            }
            return new ExperimentSnapshot(jcrExperiment, goal);
        } catch (RepositoryException e) {
            // Both branches log at warn level; the full stack trace is added only when debug
            // logging is on, otherwise just the exception's toString.
            if (log.isDebugEnabled()) {
                log.warn("Could not load experiment '{}'. Skipping it.", jcrExperiment.getNodeName(), e);
            } else {
                log.warn("Could not load experiment '{}'. Skipping it. Reason : {}",
                        jcrExperiment.getNodeName(), e.toString());
            }
        }
        return null;
    }

}
