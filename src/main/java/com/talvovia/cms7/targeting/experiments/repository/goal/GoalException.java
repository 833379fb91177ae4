/*
 * Checked exception raised when a goal node or goal cannot be created, with an optional message
 * and cause.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

public class GoalException extends Exception {

    public GoalException() {
    }

    public GoalException(String message) {
        super(message);
    }

    public GoalException(String message, Throwable e) {
        super(message, e);
    }
}
