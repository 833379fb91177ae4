/*
 * Implements GoalStore over a JCR goals root: each call obtains a fresh GoalRootNode for a
 * session, works on its child goal nodes and converts results to Goal models through GoalFactory.
 * Writes use the caller's session, while reads run through the default session invoker. Conversion
 * failures are logged and become null, so callers can receive null from create, update and
 * getGoal, and getGoals leaves out goals that cannot be converted.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.support.SessionFunction;
import com.talvovia.cms7.targeting.experiments.support.SessionFunctionInvoker;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrGoalStore implements GoalStore {
    private static final Logger log = LoggerFactory.getLogger(JcrGoalStore.class);

    private final SessionFunctionInvoker      defaultSessionInvoker;
    private final SessionFunction<GoalRootNode> goalRootNodeFactory;

    private final GoalFactory goalFactory;

    JcrGoalStore(SessionFunctionInvoker defaultSessionInvoker,
                 SessionFunction<GoalRootNode> goalRootNodeFactory,
                 GoalFactory goalFactory) {
        this.defaultSessionInvoker = defaultSessionInvoker;
        this.goalRootNodeFactory = goalRootNodeFactory;
        this.goalFactory = goalFactory;
    }

    @Override
    public Goal createGoal(Goal goal, Session session) throws RepositoryException, GoalException {
        // The node is added before conversion, so a conversion failure still leaves the new child
        // under the root while null is returned.
        return buildGoalFromGoalNode(getGoalRootNode(session).createGoalNode(goal));
    }

    @Override
    public Goal updateGoal(Goal goal, Session session) throws RepositoryException, GoalException {
        return buildGoalFromGoalNode(getGoalRootNode(session).updateGoalNode(goal));
    }

    @Override
    public void deleteGoal(String id, Session session) throws RepositoryException, GoalNotFoundException {
        getGoalRootNode(session).deleteGoalNode(id);
    }

    @Override
    public Map<String, Goal> getGoals() throws RepositoryException {
        // Failed conversions are filtered out before toMap, which rejects null values; two goals
        // with the same id make toMap throw IllegalStateException.
        return defaultSessionInvoker.invoke(session -> getGoalStream(session)
                .collect(Collectors.toMap(Goal::getId, Function.identity())));
    }

    @Override
    public Goal getGoal(String id) throws GoalNotFoundException, RepositoryException {
        // Checking first turns an absent id into GoalNotFoundException; the goal is then read
        // again in a separate invoker call.
        goalExists(id);
        return defaultSessionInvoker.invoke(session -> buildGoalFromGoalNode(findGoalNode(session, id)));
    }

    @Override
    public void goalExists(String id) throws GoalNotFoundException, RepositoryException {
        if (!defaultSessionInvoker.invoke(session -> findGoalNode(session, id) != null)) {
            throw new GoalNotFoundException(id);
        }
    }

    /**
     * Reads run inside the invoker's session, which is logged out as soon as the function returns.
     */
    private GoalNode findGoalNode(Session session, String id) throws RepositoryException {
        try {
            return getGoalRootNode(session).getGoalNode(id);
        } catch (GoalNotFoundException e) {
            // Absence is mapped to null so goalExists can test for it inside the invoker lambda.
            return null;
        }
    }

    protected GoalRootNode getGoalRootNode(Session session) throws RepositoryException {
        return goalRootNodeFactory.doInSession(session);
    }

    private Stream<Goal> getGoalStream(Session session) throws RepositoryException {
        return getGoalRootNode(session).getGoalNodes()
                .map(this::buildGoalFromGoalNode)
                .filter(goal -> goal != null);
    }

    private Goal buildGoalFromGoalNode(GoalNode goalNode) {
        try {
            return goalFactory.buildGoalFromGoalNode(goalNode);
        } catch (GoalException e) {
            if (log.isDebugEnabled()) {
                // The full stack trace is logged only when debug logging is enabled; otherwise
                // only the message is logged.
                log.error("Conversion failed", e);
            } else {
                log.error("Conversion failed: {}", e.getMessage());
            }
        }

        return null;
    }
}
