/*
 * Validation error refusing a change to a read-only goal, naming it under the name key.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class GoalReadOnlyException extends GoalValidationException {
    public static final String ARGUMENT_KEY = "name";

    public GoalReadOnlyException(final String goalName) {
        super(ErrorStatus.ErrorCode.READ_ONLY, ARGUMENT_KEY, goalName);
    }
}
