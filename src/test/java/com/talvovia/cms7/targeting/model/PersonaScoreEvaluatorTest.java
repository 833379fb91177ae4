/*
 * Checks how PersonaScoreEvaluatorImpl scores an expression against one characteristic "c" with
 * two target groups. The scorer reads each group's "score" property, 0.8 for "high" and 0.3 for
 * "low". AND yields the lower score, OR the higher, and NOT one minus its child. Unknown
 * characteristics or target groups, absent collector data and a null expression all score 0.
 */
package com.talvovia.cms7.targeting.model;

import java.util.List;
import java.util.Map;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.TargetingData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PersonaScoreEvaluatorTest {

    /** Scores a target group by its "score" property when the collector has data. */
    static final Scorer<TargetingData> SCORER = new Scorer<>() {
        // Filled by init with the characteristic's target groups before evaluate is called;
        // evaluate ignores the targeting data it is given.
        Map<String, TargetGroup> groups;

        public void init(Map<String, TargetGroup> targetGroups) {
            groups = targetGroups;
        }

        public double evaluate(String targetGroupId, TargetingData targetingData) {
            // Parses the group's "score" property, so a group without it would fail with an
            // exception.
            return Double.parseDouble(groups.get(targetGroupId).getProperties().get("score"));
        }
    };

    static final Map<String, Characteristic> CHARACTERISTICS = Map.of("c", new CharacteristicImpl("c", "collector", SCORER, Map.of(
            "high", new TargetGroupImpl("high", "High", Map.of("score", "0.8")),
            "low", new TargetGroupImpl("low", "Low", Map.of("score", "0.3")))));

    /**
     * Keyed by the collector id that characteristic "c" names, so evaluation finds data for it.
     */
    static final Map<String, TargetingData> DATA = Map.of("collector", () -> "collector");

    static double score(Expression expression) {
        return new PersonaScoreEvaluatorImpl(expression, CHARACTERISTICS).evaluate(DATA);
    }

    @Test
    void andOrAndNegationCombineTheRuleScores() {
        Expression high = ExpressionImpl.rule("c", "high", "High");
        Expression low = ExpressionImpl.rule("c", "low", "Low");
        // AND of 0.8 and 0.3 gives 0.3, OR gives 0.8.
        assertEquals(0.3, score(ExpressionImpl.combine(Expression.Type.AND, List.of(high, low))), 1e-9);
        assertEquals(0.8, score(ExpressionImpl.combine(Expression.Type.OR, List.of(high, low))), 1e-9);
        Expression notLow = ExpressionImpl.combine(Expression.Type.NOT, List.of(low));
        // NOT of low gives 1 - 0.3 = 0.7, and normalize for this expression returns 1.0.
        assertEquals(0.7, score(notLow), 1e-9);
        assertEquals(1.0, new PersonaScoreEvaluatorImpl(notLow, CHARACTERISTICS).normalize(), 1e-9);
    }

    @Test
    void unknownRulesAndMissingDataScoreNothing() {
        assertEquals(0.0, score(ExpressionImpl.rule("other", "high", "High")));
        assertEquals(0.0, score(ExpressionImpl.rule("c", "none", "None")));
        // An empty data map has nothing for "collector", so even the high rule scores 0.
        assertEquals(0.0, new PersonaScoreEvaluatorImpl(ExpressionImpl.rule("c", "high", "High"), CHARACTERISTICS).evaluate(Map.of()));
        assertEquals(0.0, score(null));
    }
}
