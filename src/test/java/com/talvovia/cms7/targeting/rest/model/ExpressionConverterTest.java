/*
 * Checks that ExpressionConverter turns a flat rule list into an OR of AND groups and back again.
 * A rule's type says how it joins the rule after it: a (AND_RULE), b (OR_RULE), c gives OR(AND(a,
 * b), c). A one-rule group stays a plain RULE, and a single rule becomes a RULE expression.
 * Converting back restores the original types. Negations, ORs nested under AND, and empty lists
 * are refused with IllegalArgumentException.
 */
package com.talvovia.cms7.targeting.rest.model;

import java.util.List;
import java.util.stream.Collectors;

import com.talvovia.cms7.targeting.model.Expression;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExpressionConverterTest {

    private final ExpressionConverter converter = new ExpressionConverter();

    /**
     * Every rule uses characteristic "city" and a display name that is the upper-cased id, so "c"
     * is named "C".
     */
    private static RuleRepresentation rule(String targetGroup, RuleRepresentation.Type type) {
        RuleRepresentation rule = new RuleRepresentation();
        rule.setCharacteristic("city");
        rule.setTargetGroupId(targetGroup);
        rule.setTargetGroupName(targetGroup.toUpperCase());
        rule.setType(type);
        return rule;
    }

    private static String describe(List<RuleRepresentation> rules) {
        // Renders rules as "id:TYPE" joined by commas, so order and type are compared in one
        // string.
        return rules.stream().map(r -> r.getTargetGroupId() + ":" + r.getType()).collect(Collectors.joining(","));
    }

    private static Expression expression(Expression.Type type, List<Expression> children) {
        // A bare Expression with only a type and children, used to build shapes fromRuleList never
        // produces.
        return new Expression() {
            public Type getType() { return type; }
            public List<Expression> getSubExpressions() { return children; }
            public String getCharacteristic() { return null; }
            public String getTargetGroupId() { return null; }
            public String getTargetGroupName() { return null; }
        };
    }

    @Test
    void rulesBecomeAnOrOfAndsAndBack() {
        List<RuleRepresentation> rules = List.of(rule("a", RuleRepresentation.Type.AND_RULE),
                rule("b", RuleRepresentation.Type.OR_RULE), rule("c", RuleRepresentation.Type.AND_RULE));
        Expression expression = converter.fromRuleList(rules);
        assertEquals(Expression.Type.OR, expression.getType());
        Expression and = expression.getSubExpressions().get(0);
        assertEquals(Expression.Type.AND, and.getType());
        assertEquals(List.of("a", "b"), and.getSubExpressions().stream().map(Expression::getTargetGroupId).toList());
        // The second OR branch is c itself as a RULE, not wrapped in a one-element AND.
        assertEquals("C", expression.getSubExpressions().get(1).getTargetGroupName());
        // Converting back yields the same order and the same join types as the input.
        assertEquals("a:AND_RULE,b:OR_RULE,c:AND_RULE", describe(converter.toRuleList(expression)));

        Expression single = converter.fromRuleList(List.of(rule("a", RuleRepresentation.Type.AND_RULE)));
        assertEquals(Expression.Type.RULE, single.getType());
        assertEquals("city", single.getCharacteristic());
    }

    @Test
    void negationsNestedOrsAndEmptyRulesAreRefused() {
        Expression rule = converter.fromRuleList(List.of(rule("a", RuleRepresentation.Type.AND_RULE)));
        // A NOT at the top is refused when converting back to rules.
        assertThrows(IllegalArgumentException.class,
                () -> converter.toRuleList(expression(Expression.Type.NOT, List.of(rule))));
        // An OR inside an AND cannot be flattened into the rule list and is refused.
        assertThrows(IllegalArgumentException.class, () -> converter.toRuleList(
                expression(Expression.Type.AND, List.of(expression(Expression.Type.OR, List.of(rule))))));
        // An empty rule list has no expression and is refused.
        assertThrows(IllegalArgumentException.class, () -> converter.fromRuleList(List.of()));
    }
}
