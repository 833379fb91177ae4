/*
 * Builds expression nodes only through the two factories. rule sets the characteristic and target
 * group fields and gives no sub-expressions, while combine wraps the given list and leaves those
 * rule fields null. PersonaScoreEvaluatorImpl walks the resulting tree by node type.
 */
package com.talvovia.cms7.targeting.model;

import java.util.Collections;
import java.util.List;

/**
 * An expression node as configured: a rule on a target group of a characteristic, or AND, OR, NOT
 * over sub-expressions.
 */
public class ExpressionImpl implements Expression {

    private final Type type;
    private final List<Expression> subExpressions;
    private final String characteristic;
    private final String targetGroupId;
    private final String targetGroupName;

    /**
     * Private, so every node is made by rule or combine, which keep the filled fields in step with
     * the type.
     */
    private ExpressionImpl(final Type type, final List<Expression> subExpressions, final String characteristic,
                           final String targetGroupId, final String targetGroupName) {
        this.type = type;
        this.subExpressions = subExpressions;
        this.characteristic = characteristic;
        this.targetGroupId = targetGroupId;
        this.targetGroupName = targetGroupName;
    }

    public static Expression rule(final String characteristic, final String targetGroupId, final String targetGroupName) {
        // An empty list lets code that streams sub-expressions treat a rule like any other node
        // and find no children.
        return new ExpressionImpl(Type.RULE, Collections.emptyList(), characteristic, targetGroupId, targetGroupName);
    }

    public static Expression combine(final Type type, final List<Expression> subExpressions) {
        // The unmodifiable view blocks changes through getSubExpressions, but later changes to the
        // caller's list still show through it.
        return new ExpressionImpl(type, Collections.unmodifiableList(subExpressions), null, null, null);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public List<Expression> getSubExpressions() {
        return subExpressions;
    }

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
}
