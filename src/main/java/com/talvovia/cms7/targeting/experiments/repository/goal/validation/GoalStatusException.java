/*
 * Base for goal exceptions that carry an ErrorStatus; the message is always produced from that
 * status's code and arguments rather than from a stored string.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;

public abstract class GoalStatusException extends GoalException {

    private final ErrorStatus status;

    public GoalStatusException(final ErrorStatus status) {
        this.status = status;
    }

    public ErrorStatus getErrorStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return status.toString();
    }
}
