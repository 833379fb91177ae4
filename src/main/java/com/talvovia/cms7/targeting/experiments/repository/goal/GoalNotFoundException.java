/*
 * Status error for an absent goal, carrying the GOAL_NOT_FOUND code with the given id stored under
 * the argument key id.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.repository.goal.validation.ErrorStatus;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalStatusException;

public class GoalNotFoundException extends GoalStatusException {
    public static final String ARGUMENT_KEY = "id";

    public GoalNotFoundException(String goalId) {
        super(ErrorStatus.from(ErrorStatus.ErrorCode.GOAL_NOT_FOUND, ARGUMENT_KEY, goalId));
    }
}
