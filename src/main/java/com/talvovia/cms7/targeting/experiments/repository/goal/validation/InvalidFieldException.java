/*
 * Validation error for a field whose value breaks a rule, such as a goal name over 255 characters.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class InvalidFieldException extends GoalValidationException {
    public static final String ARGUMENT_KEY = "fieldName";

    public InvalidFieldException(String fieldName) {
        super(ErrorStatus.ErrorCode.INVALID_FIELD, ARGUMENT_KEY, fieldName);
    }
}
