package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.model.Persona;

/**
 * The StatisticsService should normalize the score for a persona to a value between 0.0 (never close to the persona)
 * to 1.0 (very close to the persona) wrt other visitors
 */
public interface StatisticsService {

    /**
     * Normalize a score based on statistics for this persona. Should return a value between 0.0 and 1.0
     * @param persona the persona to normalize
     * @param score the score that was evaluated based on collected data
     * @return value between 0.0 and 1.0 indicating how close the collected visitor data is to the condition for
     * this persona
     * @throws IllegalStateException in case no valid scores can be returned, for example in case no valid statistics
     * exist yet.
     */
    double normalizeScore(final Persona persona, final double score)
        throws IllegalStateException;

    /**
     * Add a score to the statistics to update the normalization for this persona
     * @param persona the persona for which statistics are to be computed
     * @param score the score that was evaluated based on collected data
     * @throws IllegalStateException in case no valid statistics can be updated
     */
    void updateNormalization(final Persona persona, final double score)
            throws IllegalStateException;
}
