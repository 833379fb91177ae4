/*
 * Holds one property name and its string value. The no-argument constructor and the setters let it
 * be filled field by field, and the two-argument constructor sets both at once.
 */
package com.talvovia.cms7.targeting.rest.model;

public class TargetGroupProperty {

    private String name;
    private String value;

    public TargetGroupProperty() {
    }

    public TargetGroupProperty(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
