/*
 * Session callback that resolves the configured goals root path in the given session and wraps
 * that node with the shared GoalFactory, so each call yields a root bound to that session.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.support.SessionFunction;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

class GoalRootNodeFactory implements SessionFunction<GoalRootNode> {
    private final String goalsRootPath;
    private final GoalFactory goalFactory;

    GoalRootNodeFactory(String goalsRootPath, GoalFactory goalFactory) {
        this.goalsRootPath = goalsRootPath;
        this.goalFactory = goalFactory;
    }

    @Override
    public GoalRootNode doInSession(Session session) throws RepositoryException {
        return new GoalRootNode(session.getNode(goalsRootPath), goalFactory);
    }
}
