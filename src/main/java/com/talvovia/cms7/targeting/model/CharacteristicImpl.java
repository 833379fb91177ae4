package com.talvovia.cms7.targeting.model;

import java.util.Map;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TargetingData;

/**
 * A characteristic: the target groups that its scorer rates the data of one collector against.
 */
public class CharacteristicImpl implements Characteristic {

    private final String id;
    private final String collectorId;
    private final Scorer<TargetingData> scorer;
    private final Map<String, TargetGroup> targetGroups;

    public CharacteristicImpl(final String id, final String collectorId, final Scorer<TargetingData> scorer,
                              final Map<String, TargetGroup> targetGroups) {
        this.id = id;
        this.collectorId = collectorId;
        this.scorer = scorer;
        this.targetGroups = targetGroups;
        // init runs last, once every field is set. The scorer gets the same map this object keeps,
        // and a null scorer fails here.
        scorer.init(targetGroups);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, TargetGroup> getTargetGroups() {
        return targetGroups;
    }

    /**
     * The scorer's score of the collector's data for the target group; 0 without data or group.
     */
    @Override
    public double evaluate(final String targetGroupId, final Map<String, TargetingData> targetingData) {
        // Only the data of this characteristic's own collector is scored. Data of other collectors
        // is ignored.
        final TargetingData data = targetingData.get(collectorId);
        // An unknown target group scores 0 without the scorer being called.
        if (data == null || !targetGroups.containsKey(targetGroupId)) {
            return 0.0;
        }
        return scorer.evaluate(targetGroupId, data);
    }

    /**
     * Scorers return normalized scores, so a configured target group reaches at most 1.
     */
    @Override
    public double getNormalization(final String targetGroupId) {
        return targetGroups.containsKey(targetGroupId) ? 1.0 : 0.0;
    }

    @Override
    public Scorer getScorer() {
        return scorer;
    }

    @Override
    public String getCollectorId() {
        return collectorId;
    }
}
