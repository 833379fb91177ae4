package com.talvovia.cms7.targeting.experiments.service;

import com.google.common.collect.ImmutableList;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNotFoundException;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalStore;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalReadOnlyException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalValidator;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

/**
 * Combines goal storage with experiment state: goals used by valid or running experiments are
 * reported read-only, and writes go through a validator chosen by the goal's exact class.
 */
public class GoalServiceImpl implements GoalService {

    private final GoalStore goalStore;
    private final ExperimentService experimentService;
    private Map<Class<? extends Goal>, GoalValidator> goalValidatorMap;

    public GoalServiceImpl(GoalStore goalStore, ExperimentService experimentService) {
        this.goalStore = goalStore;
        this.experimentService = experimentService;
    }

    /**
     * Must be set before createGoal or updateGoal, which read the map without a null check.
     */
    public void setGoalValidatorMap(Map<Class<? extends Goal>, GoalValidator> goalValidatorMap) {
        this.goalValidatorMap = goalValidatorMap;
    }

    /**
     * gets all the goals in a (observable) read only state for all of those {@link Goal}s
     * used in {@link Experiment}s which are in a valid state ({@link Experiment#VALID_STATES}).
     * @return all the {@link Goal}s. For Goals used in {@link Experiment}s in a valid state, the Goal returned
     * will be marked as {@link Goal#readOnly}.
     */
    @Override
    public List<Goal> getGoals() throws RepositoryException {
        final Map<String, Goal> goals = goalStore.getGoals();
        // Goals in this map are marked in place, so the flag shows in the returned list; goals
        // referenced by experiments but absent from the store are skipped.
        final List<ExperimentSnapshot> validExperiments = experimentService.getExperiments(Experiment.VALID_STATES);

        // mark 'readOnly' all the Goal object used in experiments which are in a valid state to be used (#valid experiments)
        validExperiments.stream()
                .map(ExperimentSnapshot::getGoal)
                .filter(goal -> goal != null)
                .map(Goal::getId)
                .filter(StringUtils::isNotBlank)
                .map(goals::get)
                .filter(goal -> goal != null)
                .forEach(goal -> goal.setReadOnly(true));


        return new ImmutableList.Builder<Goal>().addAll(goals.values()).build();
    }

    /**
     * Gets a <b>single</b> Goal for the given identifier.
     * If the Goal is used in a running {@link Experiment}, the returned Goal object will be marked
     * {@link Goal#readOnly} true.
     * @return the {@link Goal} for the given identifier
     * @throws GoalNotFoundException if the Goal with the given identifier {@code id} could not be found
     * @throws RepositoryException when something goes wrong in the repository
     */
    @Override
    public Goal getGoal(String id) throws GoalNotFoundException, RepositoryException {
        final Goal goal = goalStore.getGoal(id);
        if (goal != null) {
            // lookup also whether this goal is used in a running experiment
            final List<ExperimentSnapshot> runningExperiments = experimentService.getExperiments(EnumSet.of(ExperimentState.RUNNING));

            final boolean readonly = runningExperiments.stream()
                    .map(ExperimentSnapshot::getGoal)
                    .filter(g -> g != null)
                    .anyMatch(g -> g.getId().equals(id));

            goal.setReadOnly(readonly);
        }
        return goal;
    }

    @Override
    public Goal createGoal(Goal goal, Session session) throws RepositoryException, GoalException {
        // Any id on the incoming goal is overwritten with a fresh random UUID before validation.
        final String newId = UUID.randomUUID().toString();
        goal.setId(newId);
        validate(goal);
        return goalStore.createGoal(goal, session);
    }

    /**
     * attempts to update the {@link Goal} identified by {@code Goal#getId()}.
     * @throws GoalException when the Goal could not be validated
     */
    @Override
    public Goal updateGoal(Goal goal, Session session) throws RepositoryException, GoalException {
        // Its return value is ignored; any check it makes only matters if it throws.
        goalStore.goalExists(goal.getId());
        validate(goal);
        return goalStore.updateGoal(goal, session);
    }

    /**
     * Deletes the Goal identified by {@code id}.
     * @throws GoalReadOnlyException when the Goal is used in a running experiment
     */
    @Override
    public void deleteGoal(String id, Session session) throws RepositoryException, GoalReadOnlyException, GoalNotFoundException {
        // Read-only means used by a running experiment, as getGoal computes it.
        final Goal goal = getGoal(id);
        if (goal.isReadOnly()) {
            throw new GoalReadOnlyException(goal.getName());
        }
        goalStore.deleteGoal(id, session);
    }


    private void validate(Goal goal) throws GoalException {
        // Lookup uses the concrete runtime class, so a subclass needs its own entry even if its
        // parent has one.
        final GoalValidator validator = goalValidatorMap.get(goal.getClass());
        if (validator == null) {
            throw new GoalException("Goal validator for the goal class type '"+goal.getClass().getName()+"' not found. " +
                    "Please add a validator to the goalValidatorMap.'");
        }
        validator.validate(goal);
    }

}
