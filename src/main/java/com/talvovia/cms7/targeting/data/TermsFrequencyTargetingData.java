package com.talvovia.cms7.targeting.data;

import java.util.Map;

/**
 * Contains information about the textual context (search terms) used by the visitor
 */
public interface TermsFrequencyTargetingData extends TargetingData {

    /**
     * Search term to the number of times it was used.
     */
    Map<String,Integer> termFreq();

    int size();

    /**
     * Records one use of the term, raising its count.
     */
    void putTerm(String term);
}
