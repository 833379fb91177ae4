package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.model.goals.Goal;

public class GoalNodeUtil {
    private GoalNodeUtil() {
        // prevents instantiation
    }

    /**
     * Derive the node name for the given goal
     *
     * @param goal goal
     *
     * @return the derived node name
     */
    public static String deriveNodeNameForGoal(Goal goal) {
        // The goal id is used directly as the node name, so lookups by id match node names.
        return goal.getId();
    }
}
