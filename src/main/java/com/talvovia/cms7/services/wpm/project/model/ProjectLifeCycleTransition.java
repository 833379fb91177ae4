/*
 * Lists the project life-cycle transitions; each reports the shared WPM-PROJECTS namespace and a
 * transition name derived once from the constant.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleTransition;
import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleTransitionUtils;

public enum ProjectLifeCycleTransition implements LifeCycleTransition {

    START_REVIEW,

    FINALIZE_REVIEW,

    CANCEL_REVIEW,

    UPDATE,

    UPDATE_SUCCESS,

    UPDATE_FAIL,

    MERGE,

    MERGE_SUCCESS,

    MERGE_FAIL,

    RESTART,

    DELETE,

    ADD_CHANNELS_COMPLETED,

    ADD_CHANNELS_STARTED;

    private static final String NAMESPACE = "WPM-PROJECTS";

    private final String transitionName;

    ProjectLifeCycleTransition() {
        // Computed in the constructor, so each constant derives its name once rather than on every
        // transitionName call.
        transitionName = LifeCycleTransitionUtils.toTransitionName(this);
    }

    @Override
    public String transitionNamespace() {
        return NAMESPACE;
    }

    @Override
    public String transitionName() {
        return transitionName;
    }

}
