/*
 * Turns a PageGoalNode into a PageGoal, copying the node name as id, along with the goal name,
 * target page and mount id.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.builders;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNode;
import com.talvovia.cms7.targeting.experiments.repository.goal.PageGoalNode;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.model.goals.PageGoal;

import org.apache.commons.lang.StringUtils;

public class PageGoalBuilder extends GoalBuilder {

    public PageGoalBuilder(final GoalNode goalNode) {
        super(goalNode);
    }

    @Override
    public Goal build() {
        final GoalNode goalNode = getGoalNode();

        // The node type is only checked here, so a wrong node passes the constructor and fails on
        // the first build() call.
        if (!(goalNode instanceof PageGoalNode)) {
            throw new IllegalArgumentException("Constructor argument must be an instance of "
                    + PageGoalNode.class.getName());
        }

        final PageGoalNode pageGoalNode = (PageGoalNode) goalNode;

        final PageGoal pageGoal = new PageGoal();
        pageGoal.setId(goalNode.getNodeName());
        pageGoal.setName(goalNode.getGoalName());
        // An absent target page or mount id becomes an empty string, which PageGoalValidator later
        // rejects as blank with a MissingFieldException.
        pageGoal.setTargetPage(pageGoalNode.getTargetPage().orElse(StringUtils.EMPTY));
        pageGoal.setMountId(pageGoalNode.getMountId().orElse(StringUtils.EMPTY));

        return pageGoal;
    }
}
