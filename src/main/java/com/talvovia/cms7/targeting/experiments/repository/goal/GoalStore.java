/*
 * Contract for goal persistence: writes act in a session supplied by the caller, reads take no
 * session and leave that choice to the implementation, and goalExists reports absence only by
 * throwing GoalNotFoundException.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface GoalStore {
    Goal createGoal(Goal goal, Session session) throws RepositoryException, GoalException;

    Goal updateGoal(Goal goal, Session session) throws RepositoryException, GoalException;

    void deleteGoal(String id, Session session) throws RepositoryException, GoalNotFoundException;

    Map<String, Goal> getGoals() throws RepositoryException;

    Goal getGoal(String id) throws GoalNotFoundException, RepositoryException;

    void goalExists(String id) throws GoalNotFoundException, RepositoryException;
}
