/*
 * Holds the GoalNode passed at construction so that each subclass's build() can read it and turn
 * it into a Goal model object.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.builders;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNode;
import com.talvovia.cms7.targeting.model.goals.Goal;

public abstract class GoalBuilder {

    private final GoalNode goalNode;

    public GoalBuilder(final GoalNode goalNode) {
        this.goalNode = goalNode;
    }

    public GoalNode getGoalNode() {
        return goalNode;
    }

    public abstract Goal build();
}
