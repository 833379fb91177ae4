/*
 * Declares an expression node with a type, sub-expressions, a characteristic, and a target group
 * id and name.
 */
package com.talvovia.cms7.targeting.model;

import java.util.List;

public interface Expression {

    Expression.Type getType();

    List<Expression> getSubExpressions();

    String getCharacteristic();

    String getTargetGroupId();

    String getTargetGroupName();

    public static enum Type {
        AND, OR, NOT, RULE
    }
}
