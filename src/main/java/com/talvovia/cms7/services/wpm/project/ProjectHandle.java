package com.talvovia.cms7.services.wpm.project;

import org.talvovia.repository.branch.BranchHandle;

/**
 * interface for accessing Project `root' node variant states.
 */
public interface ProjectHandle extends BranchHandle {

    /**
     * Display name of the project the handle belongs to.
     */
    String getName();

    boolean isRunnable();
}
