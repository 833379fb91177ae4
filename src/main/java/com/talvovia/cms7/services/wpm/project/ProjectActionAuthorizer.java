/*
 * Returns the Actions that the given JCR user session may perform.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.Actions;

import javax.jcr.Session;

public interface ProjectActionAuthorizer {
    Actions getAuthorizedActions(Session userSession);
}
