/*
 * Declares how callers read experiment snapshots: all those whose state is in a given set, or a
 * single one by its identifier.
 */
package com.talvovia.cms7.targeting.experiments.service;

import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;

import java.util.List;
import java.util.Set;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;

public interface ExperimentService {
    /**
     * Implementations may throw the unchecked repository exception when the experiments cannot be
     * read.
     */
    List<ExperimentSnapshot> getExperiments(Set<ExperimentState> states) throws RuntimeRepositoryException;

    ExperimentSnapshot getExperiment(String experimentId);
}
