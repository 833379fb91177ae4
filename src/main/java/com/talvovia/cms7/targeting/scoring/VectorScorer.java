/*
 * Scores how closely a visitor's term frequencies match a target group's weighted terms, as the
 * cosine similarity of the two. init turns each group's properties into a UnitVector of normalised
 * weights. evaluate normalises the visitor's frequencies the same way with transformToUnitTermMap
 * and sums the products of terms found in both.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TermsFrequencyTargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorScorer implements Scorer<TermsFrequencyTargetingData> {

    private static final Logger log = LoggerFactory.getLogger(VectorScorer.class);

    /**
     * Keyed by each group's own id, filled by init and read by evaluate.
     */
    private Map<String, UnitVector> unitVectors = new HashMap<>();

    public void init(final Map<String,TargetGroup> targetGroups) {
        for (TargetGroup targetGroup : targetGroups.values()) {
            UnitVector unitVector = new UnitVector(targetGroup);
            unitVectors.put(targetGroup.getId(), unitVector);
        }
    }

    @Override
    public double evaluate(final String targetGroupId, TermsFrequencyTargetingData targetingData) {
        if (targetingData == null) {
            return 0.0f;
        }
        final Map<String, Integer> termFreq = targetingData.termFreq();

        if (!unitVectors.containsKey(targetGroupId)) {
            log.warn("Cannot find target group with id '{}'. Return a score of 0.", targetGroupId);
            return 0.0;
        }

        final Map<String,Double> unitTermFreqMap = VectorScorer.transformToUnitTermMap(termFreq);
        final Map<String,Double> targetGroupUnitTermFreqMap = unitVectors.get(targetGroupId).unitTermFreqMap;

        double score = 0.0;

        // Only the group's terms count, so visitor terms the group lacks add nothing. With
        // non-negative frequencies the result lies between 0 and 1.
        for (Map.Entry<String,Double> entry : targetGroupUnitTermFreqMap.entrySet() ) {
            final Double compare = unitTermFreqMap.get(entry.getKey());
            if (compare != null) {
                // Example: group {a: 0.6, b: 0.8} and visitor frequencies {a: 2}, which normalise
                // to {a: 1.0}, give 0.6.
                score = score + compare * entry.getValue();
            }
        }

        return score;
    }

    /*
     Inner class that transforms the target group terms frequencies into a unit vector
     */
    public class UnitVector {

        Map<String,Double> unitTermFreqMap = new HashMap<>();
        TargetGroup targetGroup;

        public UnitVector(TargetGroup targetGroup) {
            this.targetGroup = targetGroup;
            final Map<String,Integer> termFreq = new HashMap<>();
            for (Map.Entry<String,String> entry : targetGroup.getProperties().entrySet()) {
                // An empty value counts as frequency 1, and any other value must parse as an
                // integer or Integer.valueOf throws.
                Integer freq = entry.getValue().isEmpty() ? 1 : Integer.valueOf(entry.getValue());
                // Group terms are lowercased while visitor terms in evaluate are used as given, so
                // a visitor term matches only if it is stored in lowercase.
                termFreq.put( StringUtils.lowerCase(entry.getKey()), freq );
            }
            this.unitTermFreqMap = VectorScorer.transformToUnitTermMap(termFreq);
        }
    }

    /*
     Utility method that transforms the term freqs into a unit termfreqs map
     */
    static Map<String,Double> transformToUnitTermMap(final Map<String, Integer> termFreq) {

        final Map<String,Double> unitTermFreqMap = new HashMap<>();

        // find the norm for the termfreqs
        int allFreqsAdded = 0;
        // Example: {a: 3, b: 4} sums to 25 and gives length 5, so the result is {a: 0.6, b: 0.8}.
        for (Integer integer : termFreq.values()) {
            allFreqsAdded += integer * integer;
        }

        double length = 1.0;
        // An empty map or all-zero frequencies keep length 1, which avoids division by zero and
        // leaves the values unchanged.
        if (allFreqsAdded > 0) {
            length = Math.sqrt(allFreqsAdded);
        }

        // normalize the freq of each term
        for (Map.Entry<String,Integer> entry : termFreq.entrySet() ) {
                unitTermFreqMap.put(entry.getKey(), ((double) entry.getValue()) / length );
        }

        return unitTermFreqMap;
    }
}
