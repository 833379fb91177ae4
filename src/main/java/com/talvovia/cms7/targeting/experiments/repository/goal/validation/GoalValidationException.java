/*
 * Goal exception for rejected input; the second constructor builds a one-argument ErrorStatus, so
 * callers needing more arguments build the status first.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class GoalValidationException extends GoalStatusException {

    public GoalValidationException(final ErrorStatus status) {
        super(status);
    }

    public GoalValidationException(final ErrorStatus.ErrorCode errorCode, final String argumentName,
                                   final String argumentValue) {


        this(ErrorStatus.from(errorCode, argumentName, argumentValue));
    }
}
