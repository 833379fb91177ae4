/*
 * Declares repository access for documents in projects: streaming document info for a list of
 * projects, per-document workflow operations addressed by project id and document id, and
 * reintegration of a batch. The per-document operations let repository, workflow and remote
 * exceptions reach the caller, while reintegrate declares no checked exceptions and returns a list
 * of results instead.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentReintegrationResult;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.WorkflowException;

public interface DocumentItemDAO {

    /**
     * Receives both the user's and the system session along with a locale; how each is used is
     * left to the implementation.
     */
    Stream<DocumentItemInfo> getDocuments(final List<Project> projects,
                                          final Session userSession,
                                          final Session systemSession,
                                          final Locale locale);

    void dissociateFromProject(final String projectId, final String documentId, final Session session)
            throws RepositoryException, WpmIllegalStateException, WorkflowException, RemoteException;

    void approveDocument(final String projectId, final String documentId, final Session session)
            throws RepositoryException, WpmIllegalStateException, WorkflowException, RemoteException;
    void resetDocument(final String projectId, final String documentId, final Session session)
            throws RepositoryException, WpmIllegalStateException, WorkflowException, RemoteException;

    List<DocumentReintegrationResult> reintegrate(final List<DocumentItemInfo> documents,
                                                  final Session session);
}
