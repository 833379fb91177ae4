package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;

/**
 * The regular use case is to use a {@link Scorer} to collect characteristics based on the {@link RequestLogEntry}s.
 * A {@link Scorer} implementation takes care of fetching submitted request data which are interesting for a certain
 * persona, merge scores for the current visitor according to the submitted request data and the current persona
 * definition and updating the current visitor's persona scores.
 * @param <T> the type of the subclass of {@link TargetingData} this scorer is calculating
 */
public interface Scorer<T extends TargetingData> {

    /**
     * Scorers are sometimes stateful for optimization purposes.
     * Although it is possible to reset & keep a scorer outside of this method,
     * this method is called before the computation starts to allow some re-initialization.
     * @param targetGroups maps target groups to their configured filters.
     */
    void init(Map<String, TargetGroup> targetGroups);

    /**
     * Get the current request's score for target group given by {@code targetGroupId}. Typically a Scorer will check
     * the {@link TargetingData#getScore(String)} for the given {@code targetGroupId} and apply it's scoring algorithm.
     * @param targetGroupId the target group id as configured in the targeting repository.
     * @param targetingData the strongly typed current visitors targeting data
     * @return the current requests (normalized) score as supported for the given targeting data
     */
    double evaluate(String targetGroupId, T targetingData);
}
