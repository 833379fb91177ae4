package com.talvovia.cms7.targeting.experiments;

/**
 * States in the experiment life cycle.
 */
public enum ExperimentState {

    /**
     * UNKNOWN is not part of Experiment.VALID_STATES.
     */
    CREATED, RUNNING, COMPLETED, UNKNOWN

}
