/*
 * Contract for checking a goal, reporting any rejection by throwing GoalException.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.model.goals.Goal;

public interface GoalValidator {

    void validate(Goal goal) throws GoalException;
}
