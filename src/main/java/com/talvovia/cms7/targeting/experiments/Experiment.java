/*
 * Exposes an experiment's id, life-cycle state, start and stop times, mean vector and matrix, goal
 * and tested component, and samples a conversion model from a random source.
 */
package com.talvovia.cms7.targeting.experiments;

import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

public interface Experiment {

    /**
     * UNKNOWN is left out, and the set cannot be modified.
     */
    public static final Set<ExperimentState> VALID_STATES =
            Collections.unmodifiableSet(EnumSet.of(ExperimentState.CREATED, ExperimentState.RUNNING,
                    ExperimentState.COMPLETED));

    String getId();
    ExperimentState getState();
    long getStartTime();
    long getStopTime();
    double[] getMu();
    double[][] getSigma();
    Goal getGoal();
    ExperimentComponent getComponent();

    ConversionModel sample(Random rnd);

}
