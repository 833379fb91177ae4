package com.talvovia.cms7.services.wpm;

public interface WpmConstants {

    /**
     * Used to store the active session context project id on the {@link javax.jcr.Session} of the workflow
     */
    String ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID = WpmConstants.class.getName() + ".active_session_context_project_id";

}
