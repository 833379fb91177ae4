package com.talvovia.cms7.targeting.rest.model;

/**
 * One rule of a persona: a target group of a characteristic. An OR_RULE ends a group of rules
 * that must all match; the groups are alternatives.
 */
public class RuleRepresentation {

    public enum Type {
        AND_RULE, OR_RULE
    }

    private Type type;
    private String characteristic;
    private String targetGroupId;
    private String targetGroupName;

    /**
     * Leaves every field null until its setter runs; a null type is neither AND_RULE nor OR_RULE.
     */
    public RuleRepresentation() {
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(final String characteristic) {
        this.characteristic = characteristic;
    }

    public String getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(final String targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public String getTargetGroupName() {
        return targetGroupName;
    }

    public void setTargetGroupName(final String targetGroupName) {
        this.targetGroupName = targetGroupName;
    }
}
