package com.talvovia.cms7.services.wpm.project.model;

/**
 * Actions on a project as a whole, checked against an allowed set of this type.
 */
public enum Action {
    /**
     * Constants are named in lower camel case, and name() returns exactly this spelling.
     */
    createProject,
    saveProjectFields,
    deleteProject,
    addChannel,
    addMessage,
    requestReview,
    cancelReview,
    reintegrateProject,
    updateProject,
    restartProject,
    startCampaign,
    stopCampaign,
    scheduleStartCampaign,
    scheduleStopCampaign
}
