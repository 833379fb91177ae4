package com.talvovia.cms7.services.wpm.project;

/**
 * START_RUNNING and STOP_RUNNING are transient and immediately replaced, so code reading a stored
 * state should rarely see them. While RUNNING, whether the project is actually live is decided by
 * Project.isRunnableAt against its start and stop times, not by the state alone.
 */
public enum ProjectState {
    /**
     * Added one or more channels
     */
    ADDING_CHANNELS,
    /**
     * The Project has base or channel workspaces that do not have the latest content and/or configuration changes
     * from the base workspace
     */
    UNAPPROVED,
    /**
     * The project is being updated/updating
     */
    UPDATING,
    /**
     * The project could not be updated due to conflicts. The conflicts must be resolved, first
     */
    UPDATE_CONFLICT,
    /**
     * The project is in review and is waiting approval
     */
    IN_REVIEW,
    /**
     * The project has been approved and is ready for integration
     */
    APPROVED,
    /**
     * The project is being reintegrated/merging
     */
    MERGING,
    /**
     * The project could not be merged due to conflicts, in channel or base workspaces
     */
    MERGE_CONFLICT,
    /**
     * The project has been merged
     */
    MERGED,
    /**
     * The project is being deleted
     */
    DELETING,
    /**
     * The project has been deleted
     */
    DELETED,
    /**
     * The state of the project has changed to something that requires automatic scheduling. This is an interim state,
     * immediately followed by RUNNING or STOP_RUNNING.
     */
    START_RUNNING,
    /**
     * The project is now automatically scheduled according to Project.startRunningFrom and Project.stopRunningAfter.
     */
    RUNNING,
    /**
     * The state of the project has changed to something that in the past we automatically scheduled. This is an
     * interim state, immediately followed by UNAPPROVED, UPDATING, UPDATE_CONFLICT or DELETING.
     */
    STOP_RUNNING
}
