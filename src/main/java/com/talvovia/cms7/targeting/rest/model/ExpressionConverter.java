package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.model.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts between {@link Expression} and {@link RuleRepresentation} representations.
 *
 * <p>
 * Can only convert from {@code Expression} to {@code List<RuleRepresentation>} when the Expression does not contain
 * any "not" expressions.
 * </p>
 *
 * <p>
 * Converting from Expression to List of RuleRepresentations means that the Expression is transformed from disjunction of conjunctions
 * to a simpler List of rules where the rules form an OR-AND list: AND rules are connected either with 'AND' or 'OR' instead of subexpressions.
 * </p>
 *
 */
public class ExpressionConverter {

    /**
     * Converts an {@link Expression} to a list of {@link RuleRepresentation rules}. In order to successfully convert to a
     * list of {@code RuleRepresentation}s, the Expression needs to be a disjunction of conjunctions (OR rules containing AND rules).
     * For each AND rule, a new {@code RuleRepresentation} is created.
     * @param expr an {@link Expression}
     * @return a new list of rules representing the Expression
     * @throws IllegalArgumentException when the Expression contains a "not" expression or is not a disjunction of conjunctions
     */
    public List<RuleRepresentation> toRuleList(Expression expr) {
        // The result is empty only if the expression has no RULE leaf anywhere, for example an OR
        // with no children.
        ArrayList<RuleRepresentation> rules = new ArrayList<>();
        appendOR(rules, expr);
        return rules;
    }

    // appendOR, appendAND, appendRule build up the rules list
    private void appendOR(ArrayList<RuleRepresentation> rules, Expression expr) {
        // Entering a new OR branch ends the previous conjunction by flipping its last rule to
        // OR_RULE. For example, OR(AND(a,b), c) gives a:AND, b:OR, c:AND.
        if (rules.size() > 0) {
            RuleRepresentation last = rules.get(rules.size() - 1);
            last.setType(RuleRepresentation.Type.OR_RULE);
        }

        // disjunction of conjunctions.

        switch (expr.getType()) {
            // rejectNOT always throws, so the fall-through into OR is never reached.
            case NOT:
                rejectNOT();
            case OR:
                for (Expression child : expr.getSubExpressions()) {
                    appendOR(rules, child);
                }
                break;
            case AND:
                appendAND(rules, expr);
                break;
            // A lone RULE under an OR becomes a one-rule conjunction.
            case RULE: {
                appendRULE(rules, expr);
                break;
            }
        }
    }

    private void appendAND(ArrayList<RuleRepresentation> rules, Expression expr) {
        // conjunction of rules (no ORs nor NOTs directly inside a conjunction)

        switch (expr.getType()) {
            case NOT:
                rejectNOT();
            case OR:
                // Rejects expressions that are not a disjunction of conjunctions. Nested ANDs are
                // flattened below instead.
                throw new IllegalArgumentException("OR cannot be nested inside AND in a RuleExpression");
            case AND:
                for (Expression child : expr.getSubExpressions()) {
                    appendAND(rules, child);
                }
                break;
            case RULE: {
                appendRULE(rules, expr);
                break;
            }
        }
    }

    private void appendRULE(ArrayList<RuleRepresentation> rules, Expression expr) {
        switch (expr.getType()) {
            case NOT:
                rejectNOT();
            case OR:
                // appendAND and appendOR send only RULE expressions here, so these branches are
                // never expected to run.
                throw new IllegalStateException("Internal error");
            case AND:
                throw new IllegalStateException("Internal error");
            case RULE: {
                RuleRepresentation rule = new RuleRepresentation();
                rule.setType(RuleRepresentation.Type.AND_RULE);
                rule.setCharacteristic(expr.getCharacteristic());
                rule.setTargetGroupId(expr.getTargetGroupId());
                rule.setTargetGroupName(expr.getTargetGroupName());
                rules.add(rule);
            }
        }
    }

    private void rejectNOT() {
        throw new IllegalArgumentException("NOT rules cannot be represented in a RuleRepresentation");
    }

    /**
     * Converts a list of {@link RuleRepresentation} to an {@link Expression}.
     * @param rules the rules to convert
     * @return a new {@code Expression}
     * @throws IllegalArgumentException when the provided rules list is empty
     */
    public Expression fromRuleList(List<RuleRepresentation> rules) {
        // An empty list would produce no groups at all, and then there would be no expression to
        // return.
        if (rules.size() == 0) {
            throw new IllegalArgumentException("Cannot create Expression from empty RuleRepresentation list");
        }
        // With one group, the OR wrapper is skipped, so a single conjunction comes back as a bare
        // AND or RULE.
        ArrayList<ArrayList<RuleRepresentation>> grouped = groupRulesByOR(rules);
        if (grouped.size() == 1) {
            return createAND(grouped.get(0));
        } else {
            // OR expressions implementation
            final List<Expression> subexpressions = grouped.stream()
                    .map(this::createAND)
                    .collect(Collectors.toList());
            return new ParsedExpression(Expression.Type.OR) {
                @Override
                public List<Expression> getSubExpressions() {
                    return subexpressions;
                }
            };
        }
    }

    private Expression createAND(final ArrayList<RuleRepresentation> rules) {
        // A one-rule group collapses to the RULE itself and is not wrapped in an AND.
        if (rules.size() == 1) {
            return createRULE(rules.get(0));
        } else {
            // AND expressions implementation
            final List<Expression> subexpressions = rules.stream()
                    .map(this::createRULE)
                    .collect(Collectors.toList());
            return new ParsedExpression(Expression.Type.AND) {
                @Override
                public List<Expression> getSubExpressions() {
                    return subexpressions;
                }
            };
        }
    }

    private Expression createRULE(RuleRepresentation rule) {
        final String characteristic = rule.getCharacteristic();
        final String targetGroupId = rule.getTargetGroupId();
        final String targetGroupName = rule.getTargetGroupName();
        return new ParsedExpression(Expression.Type.RULE) {
            @Override
            public String getCharacteristic() {
                return characteristic;
            }

            @Override
            public String getTargetGroupId() {
                return targetGroupId;
            }

            @Override
            public String getTargetGroupName() {
                return targetGroupName;
            }
        };
    }

    /**
     * An OR_RULE closes its group, and its own rule still belongs to that group. For example,
     * a:AND, b:OR, c:AND gives [[a,b],[c]]. A trailing OR_RULE does not create an empty group.
     */
    private ArrayList<ArrayList<RuleRepresentation>> groupRulesByOR(List<RuleRepresentation> rules) {
        // group the rules by OR_RULE
        ArrayList<ArrayList<RuleRepresentation>> groups = new ArrayList<>();
        ArrayList<RuleRepresentation> group = null;
        for (RuleRepresentation rule : rules) {
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(rule);
            if (rule.getType() == RuleRepresentation.Type.OR_RULE) {
                group = null;
            }
        }
        return groups;
    }

    /**
     * Base for the expressions built from rules. By default it has no children and null fields,
     * and the anonymous subclasses override only what their type needs.
     */
    private static abstract class ParsedExpression implements Expression {

        private final Type type;

        private ParsedExpression(Type type) {
            this.type = type;
        }

        @Override
        public List<Expression> getSubExpressions() {
            return Collections.emptyList();
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public String getCharacteristic() {
            return null;
        }

        @Override
        public String getTargetGroupId() {
            return null;
        }

        @Override
        public String getTargetGroupName() {
            return null;
        }
    }
}
