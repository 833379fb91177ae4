package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentReintegrationResult;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.jcr.Session;

/**
 * Document operations for projects. Callers choose which session each call runs under, including a
 * system session where one is needed.
 */
public interface ProjectDocumentService {
    /**
     * Lists documents of all projects. These are documents from the UNPUBLISHED, DRAFT or PREVIEW states.
     *
     * @param projects      a list of projects, that each carry their own list of associated documents
     * @param userSession   session from the current user. Used to fetch the live versions of the documents.
     * @param systemSession a system session
     * @param locale        locale of the current user.
     * @return a list of documents. Each document is part of a project and includes its live version.
     */
    Stream<DocumentItemInfo> getDocuments(List<Project> projects, Session userSession, Session systemSession, Locale locale);

    void dissociateFromProject(final String documentId, final String projectId, final Session session);

    void approveDocument(String handleId, String projectId, Session session);

    void resetItem(String handleId, String projectId, Session session);

    List<DocumentReintegrationResult> reintegrate(final List<DocumentItemInfo> documents, final Session session);

    /**
     * Acts on a whole project and reports the outcome as a boolean, like
     * ProjectChannelService.deleteChannels.
     */
    boolean deleteBranches(Project project, Session systemSession);
}
