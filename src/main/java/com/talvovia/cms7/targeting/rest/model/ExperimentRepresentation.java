/*
 * Mutable bean describing an experiment: its id, state, start time, goal, the list of its variants
 * and an optional winning variant. The type is not stored in a field.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.List;

public class ExperimentRepresentation {

    private String id;
    private ExperimentState state;
    /**
     * Primitive, so it reads 0 until setStartTime is called; the value is kept exactly as the
     * caller passes it.
     */
    private long startTime;
    /**
     * Stays null until setWinnerVariant is called.
     */
    private VariantRepresentation winnerVariant;
    /**
     * Holds the very list passed to setVariants, not a copy, so later changes to that list show
     * here.
     */
    private List<VariantRepresentation> variants;
    private Goal goal;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Has no backing field and no setter, so every instance reports PAGE.
     */
    public ExperimentType getType() {
        return ExperimentType.PAGE;
    }

    public ExperimentState getState() {
        return state;
    }

    public void setState(final ExperimentState state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public List<VariantRepresentation> getVariants() {
        return variants;
    }

    public void setVariants(final List<VariantRepresentation> variants) {
        this.variants = variants;
    }

    public VariantRepresentation getWinnerVariant() {
        return winnerVariant;
    }

    public void setWinnerVariant(final VariantRepresentation winnerVariant) {
        this.winnerVariant = winnerVariant;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }
}
