/*
 * Wraps a repository handle node together with the id of the project the document belongs to, and
 * resolves that project on demand. The constructor reads the node's path, identifier and whether
 * it is a hippo:handle once, so the getters and getProject need no further repository access. Any
 * RepositoryException thrown while reading is rethrown unchecked as RuntimeRepositoryException.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.repository.wpm.project.ErrorCode;
import com.talvovia.repository.wpm.project.ProjectException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.repository.api.WorkflowException;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

class WpmWorkflowDocument {

    private static final Logger log = LoggerFactory.getLogger(WpmWorkflowDocument.class);

    private final String handlePath;
    private final String handleIdentifier;
    private final boolean isHandleNodeType;
    private final String projectId;

    WpmWorkflowDocument(final Node handle, final String projectId) {
        this.projectId = projectId;
        try {
            handlePath = handle.getPath();
            handleIdentifier = handle.getIdentifier();
            isHandleNodeType = handle.isNodeType("hippo:handle");
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    String getIdentifier() {
        return handleIdentifier;
    }

    Project getProject() throws WorkflowException {
        // The node type is only checked here, so a node that is not a handle can still be wrapped
        // and fails only when its project is requested.
        if (!isHandleNodeType) {
            throw new WorkflowException(format("Node '%s' is not of type '%s'", handlePath, "hippo:handle"));
        }

        return HippoServiceRegistry.getService(ProjectService.class)
                .getProject(projectId)
                .orElseGet(() -> projectNotFound(projectId));
    }

    String getProjectId() {
        return projectId;
    }

    /**
     * Never returns normally: it logs a warning and throws a ProjectException with
     * PROJECT_NOT_FOUND. The Project return type only lets it serve as the orElseGet supplier when
     * the ProjectService has no project for the id.
     */
    private Project projectNotFound(final String projectId) {
        final String msg = format("Illegal state: document '%s' is associated with a project with id '%s', but the project does not exists.", handlePath, projectId);
        log.warn(msg);
        throw new ProjectException(projectId, ErrorCode.PROJECT_NOT_FOUND, msg);
    }
}
