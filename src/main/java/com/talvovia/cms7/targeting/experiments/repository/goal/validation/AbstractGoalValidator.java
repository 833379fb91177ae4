/*
 * Runs an ordered chain of field checks against a goal, and each check gets the same list of
 * stored goals, read once from GoalService per validate() call. The constructor registers the
 * read-only and name checks first, and subclasses append theirs afterwards through
 * addFieldValidator, so theirs run later. The first check that throws ends validation, and the
 * caller receives that exception.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.experiments.service.GoalService;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractGoalValidator implements GoalValidator {

    protected GoalService goalService;
    private final List<FieldValidator> fieldValidators;
    private static final int MAX_GOAL_NAME_LENGTH = 255;

    public AbstractGoalValidator(GoalService goalService) {
        this.goalService = goalService;
        // A list keeps insertion order, which fixes the order in which the checks run.
        this.fieldValidators = new LinkedList<>();

        addFieldValidator(this::validateReadOnly);
        addFieldValidator(this::validateGoalName);
    }

    @Override
    public void validate(final Goal goal) throws GoalException {

        final List<Goal> currentGoals;
        try {
            currentGoals = goalService.getGoals();
        } catch (RepositoryException e) {
            // A repository failure is wrapped so that callers only have to handle GoalException.
            throw new GoalException("Error to retrieve current goals", e);
        }

        for (FieldValidator fv : fieldValidators) {
            fv.validate(currentGoals, goal);
        }
    }

    protected final void addFieldValidator(final FieldValidator fieldValidator) {
        fieldValidators.add(fieldValidator);
    }

    private void validateGoalName(final List<Goal> currentGoals, final Goal validatingGoal) throws GoalValidationException {

        final String validatingGoalId = validatingGoal.getId();
        final String validatingGoalName = validatingGoal.getName();

        if (StringUtils.isBlank(validatingGoalName)) {
            throw new MissingFieldException("name");
        }

        if (validatingGoalName.length() > MAX_GOAL_NAME_LENGTH) {
            throw new InvalidFieldException("name");
        }

        // Do not check for the goal itself
        Stream<Goal> goalStream = currentGoals.stream().filter(g -> !g.getId().equals(validatingGoalId));

        // Names clash regardless of case: with a stored goal 'Checkout' under id a, a new goal
        // with id b named 'checkout' fails, while goal a renaming itself to 'checkout' passes
        // because its own entry was filtered out above.
        if (goalStream.filter(g -> StringUtils.equalsIgnoreCase(g.getName(), validatingGoalName)).findAny().isPresent()) {
            throw new GoalAlreadyExistsException(validatingGoalName);
        }
    }

    private void validateReadOnly(final List<Goal> currentGoals, final Goal validatingGoal) throws GoalValidationException {
        final String validatingGoalId = validatingGoal.getId();
        // Only the stored copy's flag counts: if a goal with the same id exists and is read-only,
        // the goal is refused and the stored name is reported; a goal with an unknown id passes.
        final Optional<Goal> result = currentGoals.stream().filter(goal -> goal.getId().equals(validatingGoalId)).findAny();

        if (result.isPresent()) {
            final Goal goal = result.get();
            if (goal.isReadOnly()) {
                throw new GoalReadOnlyException(goal.getName());
            }
        }
    }

    protected interface FieldValidator {
        void validate(List<Goal> currentGoals, Goal validatingGoal) throws GoalException;
    }
}
