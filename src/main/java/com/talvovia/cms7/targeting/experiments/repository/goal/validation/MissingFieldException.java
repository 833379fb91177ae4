/*
 * Validation error for a blank mandatory field, naming it under the fieldName key that ErrorStatus
 * prints.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class MissingFieldException extends GoalValidationException {
    public static final String ARGUMENT_KEY = "fieldName";

    public MissingFieldException(String fieldName) {
        super(ErrorStatus.ErrorCode.MISSING_FIELD, ARGUMENT_KEY, fieldName);
    }
}
