/*
 * Validation error for a duplicate goal name, stored under the name key that ErrorStatus's message
 * reads.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class GoalAlreadyExistsException extends GoalValidationException {
    public static final String ARGUMENT_KEY = "name";

    public GoalAlreadyExistsException(final String goalName) {
        super(ErrorStatus.ErrorCode.GOAL_ALREADY_EXISTS, ARGUMENT_KEY, goalName);
    }
}
