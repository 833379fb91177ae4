/*
 * Declares reading goals and creating, updating and deleting them, where every write takes the
 * caller's JCR session.
 */
package com.talvovia.cms7.targeting.experiments.service;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNotFoundException;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface GoalService {
    List<Goal> getGoals() throws RepositoryException;

    /**
     * Throws GoalNotFoundException when no goal has the given id.
     */
    Goal getGoal(String id) throws RepositoryException, GoalNotFoundException;

    Goal createGoal(Goal goal, Session session) throws RepositoryException, GoalException;

    Goal updateGoal(Goal goal, Session session) throws RepositoryException, GoalException;

    void deleteGoal(String id, Session session) throws GoalException, RepositoryException;
}
