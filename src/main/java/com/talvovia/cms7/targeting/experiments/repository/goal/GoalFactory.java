/*
 * Turns JCR goal nodes into typed GoalNode wrappers, and those wrappers into Goal models, by
 * reflection driven by two injected maps. createGoalNode reads the node's goalType property, picks
 * the GoalNode subclass mapped to it and calls that class's constructor taking a Node.
 * buildGoalFromGoalNode picks the GoalBuilder mapped to the wrapper's runtime class, constructs it
 * with the wrapper and calls build. Lookup and reflection failures surface as GoalException.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.experiments.repository.goal.builders.GoalBuilder;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class GoalFactory {
    /**
     * Keys are goalType property values; a type with no entry makes createGoalNode fail with a
     * GoalException.
     */
    private final Map<String, Class<? extends GoalNode>>                     typeToNode;
    /**
     * Keyed by exact runtime class, so a GoalNode subclass without its own entry does not fall
     * back to its superclass's builder.
     */
    private final Map<Class<? extends GoalNode>, Class<? extends GoalBuilder>> nodeToBuilder;

    public GoalFactory(Map<String, Class<? extends GoalNode>> typeToNode,
                       Map<Class<? extends GoalNode>, Class<? extends GoalBuilder>> nodeToBuilder) {
        this.typeToNode = typeToNode;
        this.nodeToBuilder = nodeToBuilder;
    }

    public GoalNode createGoalNode(Node node) throws GoalException {
        String goalType = getGoalType(node);

        Class<? extends GoalNode> clz = getGoalNodeClass(goalType);
        if (clz == null) {
            String message = String.format("Cannot find the descendant of GoalNode that matches with the type %s. " +
                    "Please check the configuration at '%s'", goalType, GoalFactory.class.getName());
            throw new GoalException(message);
        }

        try {
            // getConstructor finds only public constructors whose single parameter is declared
            // exactly as Node; an exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException.
            Constructor<? extends GoalNode> constructor = clz.getConstructor(Node.class);
            return constructor.newInstance(node);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new GoalException("Failed to create a goal node", e);
        }
    }

    private static String getGoalType(Node node) throws GoalException {
        try {
            // A missing goalType property makes getProperty throw a RepositoryException, which is
            // rethrown here as a GoalException.
            return node.getProperty(GoalNode.PROPERTY_GOAL_TYPE).getString();
        } catch (RepositoryException e) {
            throw new GoalException("Cannot get goal-type property from node object", e);
        }
    }

    public Goal buildGoalFromGoalNode(GoalNode node) throws GoalException {
        if (node == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }

        Class<? extends GoalBuilder> builderCls = getGoalBuilderClass(node.getClass());
        if (builderCls == null) {
            String message = String.format("Cannot find the descendant of GoalBuilder class for the node type '%s'. " +
                    "Please check the configuration at '%s'", node.getClass().getName(), GoalFactory.class.getName());
            throw new GoalException(message);
        }

        try {
            // The builder needs a public constructor declared with a GoalNode parameter; one
            // taking a concrete subclass such as PageGoalNode is not found.
            Constructor<? extends GoalBuilder> constructor = builderCls.getConstructor(GoalNode.class);
            GoalBuilder goalBuilder = constructor.newInstance(node);

            return goalBuilder.build();
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException ex) {
            throw new GoalException("Cannot convert the goal node to goal", ex);
        }
    }

    private Class<? extends GoalNode> getGoalNodeClass(String goalType) {
        return typeToNode.get(goalType);
    }

    private Class<? extends GoalBuilder> getGoalBuilderClass(Class<? extends GoalNode> goalNodeClz) {
        return nodeToBuilder.get(goalNodeClz);
    }
}
