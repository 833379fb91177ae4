package com.talvovia.cms7.services.wpm.lifecycle;

/**
 * Names a transition constant as "namespace:CONSTANT" and finds the constant back by that name.
 */
public final class LifeCycleTransitionUtils {

    private LifeCycleTransitionUtils() {
    }

    public static <E extends Enum<E> & LifeCycleTransition> String toTransitionName(final E transition) {
        // A constant APPROVE with namespace "project" gives "project:APPROVE".
        return transition.transitionNamespace() + ":" + transition.name();
    }

    /**
     * @throws IllegalArgumentException when no constant has the name
     */
    public static <E extends Enum<E> & LifeCycleTransition> E toTransitionEnum(final String transitionName, final Class<E> type) {
        for (E transition : type.getEnumConstants()) {
            // Matches against transitionName(), not the "namespace:CONSTANT" form built above. A
            // null name matches nothing and ends in the exception.
            if (transition.transitionName().equals(transitionName)) {
                return transition;
            }
        }
        throw new IllegalArgumentException("No transition " + transitionName + " in " + type.getName());
    }
}
