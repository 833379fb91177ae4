package com.talvovia.cms7.services.wpm.lifecycle;

/**
 * A transition of a life cycle, known to the outside by its name within its namespace.
 */
public interface LifeCycleTransition {

    /**
     * The prefix before the colon in names built by LifeCycleTransitionUtils.
     */
    String transitionNamespace();

    String transitionName();
}
