/*
 * Wraps the goals root node and manages its children as goal nodes. Each child is turned into a
 * GoalNode through the GoalFactory, and children the factory rejects are logged and skipped.
 * Lookup by name scans those converted children. Create, update and delete each add or locate a
 * child directly under this root.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.repository.BaseNode;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GoalRootNode extends BaseNode {

    private static final Logger log = LoggerFactory.getLogger(GoalRootNode.class);

    private final GoalFactory goalFactory;

    GoalRootNode(Node node, GoalFactory goalFactory) {
        super(node);

        this.goalFactory = goalFactory;
    }

    Stream<GoalNode> getGoalNodes() {
        // Returns null on failure so the filter below can drop the child; only the error message
        // is logged, without a stack trace.
        Function<? super Node, GoalNode> funcCreateGoalNode = node -> {
            try {
                return goalFactory.createGoalNode(node);
            } catch (GoalException e) {
                log.error(e.getMessage());
            }

            return null;
        };

        return getChildNodes().map(funcCreateGoalNode).filter(node -> node != null);
    }

    public GoalNode createGoalNode(Goal goal) throws RepositoryException, GoalException {
        // The goalType property is written in createNode before the factory call because the
        // factory picks the GoalNode subclass from it; the child is named by the goal id.
        GoalNode goalNode = goalFactory.createGoalNode(createNode(
                goal.getId(), "targeting:goal", goal.getType()));
        goalNode.populate(goal);

        return goalNode;
    }

    public GoalNode updateGoalNode(Goal goal) throws RepositoryException, GoalException {
        GoalNode goalNode = getGoalNode(GoalNodeUtil.deriveNodeNameForGoal(goal));
        goalNode.populate(goal);

        return goalNode;
    }

    public void deleteGoalNode(String nodeName) throws RepositoryException, GoalNotFoundException {
        GoalNode goalNode = getGoalNode(nodeName);
        goalNode.remove();
    }

    protected Node createNode(String nodeName, String nodeType, String goalType) throws RepositoryException {
        Node childNode = node.addNode(nodeName, nodeType);
        childNode.setProperty(GoalNode.PROPERTY_GOAL_TYPE, goalType);

        return childNode;
    }

    public GoalNode getGoalNode(String nodeName) throws GoalNotFoundException {
        Optional<? extends GoalNode> foundNode = findGoalNode(nodeName);
        if (!foundNode.isPresent()) {
            throw new GoalNotFoundException(nodeName);
        }

        return foundNode.get();
    }

    private Optional<? extends GoalNode> findGoalNode(String nodeName) {
        // Linear scan that converts every child; a child whose type cannot be resolved never
        // matches, so it reads as not found even though it exists.
        return getGoalNodes().filter(goalNode -> StringUtils.equals(goalNode.getNodeName(), nodeName)).findFirst();
    }
}
