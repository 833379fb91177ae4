/*
 * Loads the project data one workflow call needs for one document. The constructor reads the
 * handle id, user, project id and project from a WpmWorkflowDocument. When the project is in
 * review, it also asks the ProjectWorkflowService for the review of that document. A
 * ProjectException during loading is logged and stored rather than thrown. Callers must therefore
 * check getProjectException before using the project or review, which can then be null.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.ProjectWorkflowService;
import com.talvovia.cms7.services.wpm.project.Review;
import com.talvovia.repository.wpm.project.ProjectException;

import java.util.Optional;

import org.hippoecm.repository.api.WorkflowContext;
import org.hippoecm.repository.api.WorkflowException;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectWorkflowContext {

    private static final Logger log = LoggerFactory.getLogger(ProjectWorkflowContext.class);

    private final String           handleId;
    private final String           userId;
    private final String           projectId;
    private       Project          project;
    private       Review           review;
    /**
     * Set only when loading failed; the project may then be null, and the review is left null.
     */
    private       ProjectException projectException;

    public static ProjectWorkflowContext create(WpmWorkflowDocument wpmWorkflowDocument,
                                                WorkflowContext workflowContext) throws WorkflowException {
        return new ProjectWorkflowContext(wpmWorkflowDocument, workflowContext);
    }

    private ProjectWorkflowContext(WpmWorkflowDocument wpmWorkflowDocument,
                                   WorkflowContext workflowContext) throws WorkflowException {
        handleId = wpmWorkflowDocument.getIdentifier();
        userId = workflowContext.getUserIdentity();
        projectId = wpmWorkflowDocument.getProjectId();
        // Only the project and review lookups are guarded; the ids are read before this block, so
        // failures there leave the constructor.
        try {
            project = wpmWorkflowDocument.getProject();

            // For any other state the review stays null, as it also does when the service returns
            // an empty Optional.
            if (ProjectState.IN_REVIEW.equals(project.getState())) {
                // Fetched from the registry on each construction of an in-review context, not held
                // in a field.
                final ProjectWorkflowService projectWorkflowService = HippoServiceRegistry.getService(ProjectWorkflowService.class);
                review = projectWorkflowService.getReviewState(
                        userId,
                        project,
                        wpmWorkflowDocument.getIdentifier()).orElse(null);
            }
        } catch (ProjectException e) {
            // Only the message is logged; the exception object itself is kept for
            // getProjectException.
            log.warn(e.getMessage());
            projectException = e;
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getProjectId() {
        return projectId;
    }

    public Review getReview() {
        return review;
    }

    public Project getProject() {
        return project;
    }

    public Optional<ProjectException> getProjectException() {
        return Optional.ofNullable(projectException);
    }

    /**
     * The document identifier, the same value passed to getReviewState above.
     */
    public String getItemId() {
        return handleId;
    }
}
