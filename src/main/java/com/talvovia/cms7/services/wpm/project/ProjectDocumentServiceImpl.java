/*
 * Adapts a DocumentItemDAO to the project document service. Listing and reintegration pass
 * straight through to the DAO. Dissociate, approve and reset calls turn the DAO's checked
 * repository, workflow, remote and illegal-state exceptions into an unchecked
 * WpmWorkflowException. Branch deletion for a whole project takes the document handles that
 * ProjectJcrUtils returns for the project id and dissociates each one through that same wrapped
 * call; a failure on one handle is logged and counted, not thrown. The DAO must be injected
 * through the setter before any method is used.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentReintegrationResult;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.WorkflowException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProjectDocumentService implementation
 */
public class ProjectDocumentServiceImpl implements ProjectDocumentService {

    private static final Logger log = LoggerFactory.getLogger(ProjectDocumentServiceImpl.class);

    /**
     * Set by setter injection and never null-checked; every public method goes through it.
     */
    private DocumentItemDAO documentItemDAO;

    public void setDocumentItemDAO(final DocumentItemDAO documentItemDAO) {
        this.documentItemDAO = documentItemDAO;
    }

    @Override
    public Stream<DocumentItemInfo> getDocuments(final List<Project> projects,
                                                 final Session systemSession,
                                                 final Session userSession,
                                                 final Locale locale) {
        return documentItemDAO.getDocuments(projects, systemSession, userSession, locale);
    }

    @Override
    public List<DocumentReintegrationResult> reintegrate(final List<DocumentItemInfo> documents,
                                                         final Session systemSession) {
        return documentItemDAO.reintegrate(documents, systemSession);
    }

    /**
     * Callers get one unchecked exception type whatever the DAO failed with, and tryDissociate
     * relies on this by catching WpmWorkflowException.
     */
    @Override
    public void dissociateFromProject(final String handleId, final String projectId, final Session userSession) {
        try {
            documentItemDAO.dissociateFromProject(handleId, projectId, userSession);
        } catch (RepositoryException | WpmIllegalStateException | WorkflowException | RemoteException e) {
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public void approveDocument(final String handleId, final String projectId, final Session userSession) {
        try {
            documentItemDAO.approveDocument(handleId, projectId, userSession);
        } catch (RepositoryException | WpmIllegalStateException | WorkflowException | RemoteException e) {
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public void resetItem(final String handleId, final String projectId, final Session userSession) {
        try {
            documentItemDAO.resetDocument(handleId, projectId, userSession);
        } catch (RepositoryException | WpmIllegalStateException | WorkflowException | RemoteException e) {
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * Dissociates all Documents with the specific project id and returns <code>true</code>
     * when all dissociations have succeeded, <code>false</code> otherwise.
     */
    @Override
    public boolean deleteBranches(final Project project, final Session session) {
        final String projectId = project.getId();
        try {
            // map runs tryDissociate for each handle before the reducer sees its result, so every
            // handle is attempted even after a failure. For example, results true, false, true
            // reduce to false with all three handles tried. An empty list reduces to the identity
            // value true.
            return ProjectJcrUtils.getDocuments(Collections.singleton(projectId), session).stream()
                             .map(handle -> tryDissociate(session, projectId, handle))
                             .reduce(true, (allSuccess, success) -> allSuccess && success);
        } catch (RepositoryException e) {
            // If the handles cannot be looked up, nothing was dissociated, and this is reported as
            // false rather than thrown.
            return false;
        }
    }

    private boolean tryDissociate(final Session session, final String projectId, final Node handle) {
        // Placeholder so the warning below still has a value when getPath itself throws.
        String path = "path-unknown-due-to-repository-exception";
        try {
            path = handle.getPath();
            dissociateFromProject(handle.getIdentifier(), projectId, session);
            return true;
        } catch (RepositoryException | WpmWorkflowException e) {
            // Failures are logged and returned as false, never rethrown, so deleteBranches moves
            // on to the next handle.
            log.warn("Failed to dissociate document '{}' from project with id '{}' ", path, projectId);
        }
        return false;
    }
}
