package com.talvovia.cms7.targeting.model;

import java.util.Map;
import java.util.function.ToDoubleFunction;

import com.talvovia.cms7.targeting.data.TargetingData;

/**
 * Scores a persona's expression: a rule is its characteristic's score for the target group, AND
 * takes the lowest of its parts, OR the highest, and NOT the complement to 1.
 */
public class PersonaScoreEvaluatorImpl implements PersonaScoreEvaluator {

    private final Expression expression;
    private final Map<String, Characteristic> characteristics;

    public PersonaScoreEvaluatorImpl(final Expression expression, final Map<String, Characteristic> characteristics) {
        this.expression = expression;
        this.characteristics = characteristics;
    }

    @Override
    public double evaluate(final Map<String, TargetingData> targetingData) {
        // A rule whose characteristic is not configured scores 0. So does a rule whose collector
        // has no data.
        return evaluate(expression, false, rule -> characteristic(rule) == null ? 0.0
                : characteristic(rule).evaluate(rule.getTargetGroupId(), targetingData));
    }

    /**
     * The highest score the expression can reach, by the same rules over the characteristics'
     * normalizations; a negation can reach 1.
     */
    @Override
    public double normalize() {
        return evaluate(expression, true, rule -> characteristic(rule) == null ? 0.0
                : characteristic(rule).getNormalization(rule.getTargetGroupId()));
    }

    private Characteristic characteristic(final Expression rule) {
        return characteristics.get(rule.getCharacteristic());
    }

    private static double evaluate(final Expression expression, final boolean normalizing, final ToDoubleFunction<Expression> rules) {
        // A missing expression, such as a persona without rules, scores 0 and normalizes to 0.
        if (expression == null) {
            return 0.0;
        }
        switch (expression.getType()) {
            case RULE:
                return rules.applyAsDouble(expression);
            case NOT:
                // NOT uses only its first sub-expression, and get(0) throws when there is none. A
                // sub-score of 0.3 gives 0.7.
                return normalizing ? 1.0 : 1.0 - evaluate(expression.getSubExpressions().get(0), false, rules);
            case AND:
                // An AND or OR without sub-expressions gives 0. Example: over sub-scores 0.4 and
                // 0.7, AND gives 0.4 and OR gives 0.7.
                return expression.getSubExpressions().stream().mapToDouble(sub -> evaluate(sub, normalizing, rules)).min().orElse(0.0);
            // This branch covers OR and any other type besides RULE, NOT and AND.
            default:
                return expression.getSubExpressions().stream().mapToDouble(sub -> evaluate(sub, normalizing, rules)).max().orElse(0.0);
        }
    }
}
