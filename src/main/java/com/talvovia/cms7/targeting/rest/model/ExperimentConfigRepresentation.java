/*
 * Mutable bean naming a component, one of its variants, and a goal, which is held both as a Goal
 * object and as a separate goal id. The two goal fields have their own setters and can be set
 * independently, and nothing here keeps them consistent. Every field stays null until its setter
 * is called.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.model.goals.Goal;

public class ExperimentConfigRepresentation {

    private String componentId;
    private String variantId;
    private Goal goal;
    private String goalId;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(final String componentId) {
        this.componentId = componentId;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(final String variantId) {
        this.variantId = variantId;
    }

    public Goal getGoal() {
        return goal;
    }

    public String getGoalId() {
        return goalId;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public void setGoalId(final String goalId) {
        this.goalId = goalId;
    }
}
