/*
 * Base wrapper for a goal's JCR node that reads and writes the goalType and goalName properties.
 * populate copies both from a Goal, and subclasses add their own properties.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.repository.BaseNode;
import com.talvovia.cms7.targeting.model.goals.Goal;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public abstract class GoalNode extends BaseNode {
    public static final String PROPERTY_GOAL_TYPE          = "goalType";
    public static final String PROPERTY_GOAL_NAME          = "goalName";

    public static final String VALUE_GOAL_TYPE_UNKNOWN    = "UNKNOWN";

    GoalNode(Node node) {
        super(node);
    }

    GoalNode(GoalNode goalNode) {
        // The copy wraps the same underlying JCR node, so writes through either wrapper land on
        // one node.
        super(goalNode.node);
    }

    public String getGoalType() {
        return getStringProperty(PROPERTY_GOAL_TYPE).orElse(VALUE_GOAL_TYPE_UNKNOWN);
    }

    void setGoalType(String type) throws RepositoryException {
        node.setProperty(PROPERTY_GOAL_TYPE, type);
    }

    public String getGoalName() {
        // A missing name also falls back to the UNKNOWN value.
        return getStringProperty(PROPERTY_GOAL_NAME).orElse(VALUE_GOAL_TYPE_UNKNOWN);
    }

    void setGoalName(String name) throws RepositoryException {
        node.setProperty(PROPERTY_GOAL_NAME, name);
    }

    public void populate(Goal goal) throws RepositoryException {
        setGoalName(goal.getName());
        setGoalType(goal.getType());
    }
}
