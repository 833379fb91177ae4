/*
 * Reads and changes the documents linked to projects in a JCR repository. getDocuments queries
 * handles through the system session and turns each handle into one item per non-master branch id.
 * It fills in display name, path, state, holder, last modifier and localized type only when the
 * user session can see the handle or read checks are switched off. The dissociate, approve and
 * reset operations look up the handle through the user session and drive its editing
 * DocumentWorkflow, passing the project id as the branch. reintegrate merges branches through the
 * system session and records a result for each document.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.DocumentInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentItemInfo;
import com.talvovia.cms7.services.wpm.project.model.DocumentReintegrationResult;
import com.talvovia.repository.wpm.project.ErrorCode;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowAction;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.hippoecm.repository.api.NodeNameCodec;
import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.DocumentUtils;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.UserUtils;
import org.hippoecm.repository.util.WorkflowUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.documentworkflow.DocumentVariant;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;
import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.l10n.ResourceBundle;
import org.talvovia.repository.security.SecurityService;
import org.talvovia.repository.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentItemDAOImpl implements DocumentItemDAO {

    private static final Logger log = LoggerFactory.getLogger(DocumentItemDAOImpl.class);
    /**
     * Prefix of the resource bundle names built by getBundleName, such as
     * "hippo:types.ns:article".
     */
    private static final String HIPPO_TYPES = "hippo:types";
    /**
     * Workflow category under which getWorkflow looks up the DocumentWorkflow of a handle.
     */
    private static final String WORKFLOW_CATEGORY_EDIT = "editing";
    /**
     * Read through get() each time a holder or last modifier has to be turned into a user name, so
     * it only needs to be set before such a lookup happens.
     */
    private Supplier<SecurityService> securityService;
    /**
     * Read once at the start of each getDocuments call with a non-empty list, so it must be set by
     * then; when it yields true, details are filled in even for handles the user session cannot
     * see.
     */
    private Supplier<Boolean> ignoreDocumentReadPermissions;

    private Supplier<SecurityService> getSecurityServiceSupplier() {
        return securityService;
    }

    public void setSecurityServiceSupplier(final Supplier<SecurityService> securityService) {
        this.securityService = securityService;
    }

    public void setIgnoreDocumentReadPermissions(final Supplier<Boolean> ignoreDocumentReadPermissions) {
        this.ignoreDocumentReadPermissions = ignoreDocumentReadPermissions;
    }

    @Override
    public Stream<DocumentItemInfo> getDocuments(final List<Project> projects, final Session systemSession, final Session userSession, final Locale locale) {
        // An empty project list returns before the read-permission supplier or the repository is
        // touched.
        if (projects.isEmpty()) {
            return Stream.empty();
        }
        try {
            final boolean ignoreDocumentReadPermissions = this.ignoreDocumentReadPermissions.get();
            // Project ids are collected into a set, so duplicate projects are queried only once.
            final List<Node> systemResult = ProjectJcrUtils.getDocuments(projects.stream().map(Project::getId).collect(Collectors.toSet()), systemSession);
            final List<DocumentItemInfo> documentItemInfos = new ArrayList<>(systemResult.size());
            for (Node eachNode : systemResult) {
                // The query is expected to return only handles; any other node is logged and left
                // out of the result.
                if (!eachNode.isNodeType("hippo:handle")) {
                    log.warn("Skipping node '{}' because expected '{}' mixin to only be on handle nodes", eachNode.getPath(), "hippo:versionInfo");
                    continue;
                }
                // Variants are child nodes named like the handle; a handle without one has nothing
                // to report and is skipped.
                if (!eachNode.hasNode(eachNode.getName())) {
                    log.warn("Skipping node '{}' because has no variants.", eachNode.getPath());
                    continue;
                }
                // Readability is judged by whether the path exists for the user session, while all
                // data is read through the system session.
                final boolean canRead = userSession.nodeExists(eachNode.getPath());
                // Each branch id on the handle yields its own item; for example, branches [master,
                // p1, p2] give two items, for p1 and p2, that share the same handle identifier.
                final String[] projectIds = JcrUtils.getMultipleStringProperty(eachNode, "hippo:branches", null);
                for (String projectId : projectIds) {
                    if ("master".equals(projectId)) {
                        continue;
                    }
                    // The name starts as null and is set only when addDocumentItemInfo runs.
                    final DocumentItemInfo documentItemInfo = new DocumentItemInfo(eachNode.getIdentifier(), null, projectId);
                    documentItemInfo.setReadable(canRead);
                    // Unreadable items are still added below, but they carry only the id, project
                    // id and readable flag.
                    if (canRead || ignoreDocumentReadPermissions) {
                        addDocumentItemInfo(documentItemInfo, locale, eachNode);
                    }
                    documentItemInfos.add(documentItemInfo);
                }
            }
            return documentItemInfos.stream();
        } catch (RepositoryException e) {
            // RepositoryException is wrapped in the unchecked WpmWorkflowException because this
            // method declares no checked exceptions.
            throw new WpmWorkflowException(e);
        }
    }

    @Override
    public void dissociateFromProject(final String handleId, final String projectId, final Session userSession) throws WpmIllegalStateException, WorkflowException {
        // The handle is resolved through the user session; an empty lookup throws the
        // DOCUMENT_NOT_FOUND error from createError.
        final Node handle = DocumentUtils.getHandle(handleId, userSession).orElseThrow(() -> createError(handleId));
        getWorkflow(handle).removeBranch(projectId);
    }

    @Override
    public void approveDocument(final String handleId, final String projectId, final Session userSession) throws RepositoryException, WpmIllegalStateException, WorkflowException, RemoteException {
        final Node handle = DocumentUtils.getHandle(handleId, userSession).orElseThrow(() -> createError(handleId));
        // The project id travels to the workflow as the BRANCH_ID event payload, which tells the
        // approve action which branch it applies to.
        getWorkflow(handle).triggerAction(WpmDocumentWorkflowAction.approve().addEventPayload(DocumentWorkflowAction.DocumentPayloadKey.BRANCH_ID.getKey(), projectId));
    }

    @Override
    public void resetDocument(final String handleId, final String projectId, final Session userSession) throws WpmIllegalStateException, WorkflowException {
        final Node handle = DocumentUtils.getHandle(handleId, userSession).orElseThrow(() -> createError(handleId));
        // Same lookup and payload as approveDocument, but triggers the reattach-review action.
        getWorkflow(handle).triggerAction(WpmDocumentWorkflowAction.reattachReview().addEventPayload(DocumentWorkflowAction.DocumentPayloadKey.BRANCH_ID.getKey(), projectId));
    }

    @Override
    public List<DocumentReintegrationResult> reintegrate(final List<DocumentItemInfo> documents, final Session systemSession) {
        final List<DocumentReintegrationResult> documentReintegrationResults = new ArrayList<>();
        for (DocumentItemInfo document : documents) {
            // The result is added before the attempt, so every input document gets exactly one
            // entry in input order, whether it succeeds or fails.
            final DocumentReintegrationResult documentReintegrationResult = new DocumentReintegrationResult(document.getId(), document.getName());
            documentReintegrationResults.add(documentReintegrationResult);
            try {
                final Node handle = systemSession.getNodeByIdentifier(document.getId());
                final DocumentWorkflow workflow = getWorkflow(handle);
                workflow.reintegrateBranch(document.getProjectId(), true);
                // Success is set right after the merge; if a later step throws, success stays true
                // and the catch block adds a failure message and empty links.
                documentReintegrationResult.setSuccess(true);
                // Documents referenced by the merged handle that are unpublished are reported back
                // as links, each marked readable.
                final Map<String, Node> referencesToUnpublishedDocuments = WorkflowUtils.getReferencesToUnpublishedDocuments(handle, systemSession);
                final List<DocumentInfo> unpublishedLinks = new ArrayList<>();
                for (Node problemHandle : referencesToUnpublishedDocuments.values()) {
                    final boolean canRead = true; // TODO really always true ??
                    final DocumentInfo unpublishedLink = convertToDocumentInfo(problemHandle, true);
                    unpublishedLinks.add(unpublishedLink);
                }
                documentReintegrationResult.setLinksToUnpublishedDocuments(unpublishedLinks);


                // Path and state are read after the merge, so the state summary reflects the
                // reintegrated document.
                documentReintegrationResult.setPath(handle.getPath());
                documentReintegrationResult.setReadable(true);
                documentReintegrationResult.setState(getStateSummary(handle));
            } catch (RepositoryException | WpmIllegalStateException | WorkflowException e) {
                // Failures are logged and recorded on this document's result, and the loop goes on
                // with the next document.
                log.error("Reintegration of '{}' failed", document.getPath(), e);
                documentReintegrationResult.setLinksToUnpublishedDocuments(Collections.emptyList());
                documentReintegrationResult.setFailureMsg(e.getMessage());
            }
        }
        return documentReintegrationResults;
    }

    /**
     * Builds the not-found error used by dissociate, approve and reset; the message text is the
     * same for all three.
     */
    private WpmIllegalStateException createError(final String documentId) {
        final String message = String.format("Cannot dissociate document %s from project because the document cannot be found", documentId);
        return new WpmIllegalStateException(message, ErrorCode.DOCUMENT_NOT_FOUND);
    }

    /**
     * A handle without a DocumentWorkflow in the editing category raises an error that names the
     * document's display name, or an empty string when there is none.
     */
    private DocumentWorkflow getWorkflow(final Node handle) throws WpmIllegalStateException {
        return WorkflowUtils.getWorkflow(handle, WORKFLOW_CATEGORY_EDIT, DocumentWorkflow.class)
                .orElseThrow(() -> new WpmIllegalStateException("no workflow for document " + DocumentUtils.getDisplayName(handle).orElse("")));
    }

    /**
     * Fills in the name, path and state summary of a readable item, then the draft holder, then
     * modification data and the localized type.
     */
    private void addDocumentItemInfo(final DocumentItemInfo document, final Locale locale, final Node handle) throws RepositoryException {
        final String name = DocumentUtils.getDisplayName(handle).orElse("");
        document.setName(name);
        document.setPath(handle.getPath());
        document.setState(getStateSummary(handle));

        final Node draft = getDraft(handle);
        // The holder is reported only when a draft exists, is held, and belongs to this item's
        // branch, so a draft held on another project's branch does not show up here.
        if (draft != null) {
            final String holderId = JcrUtils.getStringProperty(draft, "hippostd:holder", null);
            if (holderId != null) {
                final DocumentVariant documentVariant = new DocumentVariant(draft);
                if (documentVariant.isBranch(document.getProjectId())) {
                    document.setHolderId(holderId);
                    final User user = getSecurityServiceSupplier().get().getUser(holderId);
                    final Optional<String> userName = UserUtils.getUserName(user);
                    // Falls back to the raw holder id when no user name can be found for it.
                    document.setHolderName(userName.orElse(holderId));
                }
            }
        }

        // Prefers the unpublished variant and falls back to the published one; if neither exists,
        // the modification data and document type stay unset.
        Stream.of(WorkflowUtils.Variant.UNPUBLISHED, WorkflowUtils.Variant.PUBLISHED)
                .map(state -> getVariant(handle, state))
                .filter(Objects::nonNull)
                .findFirst()
                .ifPresent(variant -> {
                    addModificationInformation(document, variant);
                    document.setDocumentType(localizeDocumentType(locale, getNodeTypeName(variant)));
                });
    }

    /**
     * Wraps the checked exception because this method is called from inside a stream lambda.
     */
    private String getNodeTypeName(final Node variant) {
        try {
            return variant.getPrimaryNodeType().getName();
        } catch (RepositoryException e) {
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * A repository error is only logged; values set before the error, such as the modification
     * date, stay on the item.
     */
    private void addModificationInformation(final DocumentItemInfo document, final Node variant) {
        try {
            document.setLastModificationDate(JcrUtils.getDateProperty(variant, "hippostdpubwf:lastModificationDate", null));
            final String modifiedBy = JcrUtils.getStringProperty(variant, "hippostdpubwf:lastModifiedBy", null);
            if (modifiedBy != null) {
                final User user = getSecurityServiceSupplier().get().getUser(modifiedBy);
                final Optional<String> userName = UserUtils.getUserName(user);
                document.setLastModifiedBy(userName.orElse(modifiedBy));
            }

        } catch (RepositoryException e) {
            log.warn("Could not read properties of node on path {}", JcrUtils.getNodePathQuietly(variant));
        }
    }

    /**
     * Returns the hippostd:stateSummary of the first variant named like the handle, or null when
     * there is no such variant or it lacks the publishableSummary type.
     */
    private String getStateSummary(final Node in) throws RepositoryException {
        if (in.hasNode(in.getName())) {
            final Node variant = in.getNode(in.getName());
            if (variant != null && variant.isNodeType("hippostd:publishableSummary")) {
                return variant.getProperty("hippostd:stateSummary").getString();
            }
        }

        return null;
    }

    /**
     * The readable flag is taken from the caller; reintegrate passes true.
     */
    private DocumentInfo convertToDocumentInfo(final Node handle, final boolean canRead) throws RepositoryException {
        final String name = DocumentUtils.getDisplayName(handle).orElse("");
        final DocumentInfo documentInfo = new DocumentInfo(handle.getIdentifier(), name);
        documentInfo.setPath(handle.getPath());
        documentInfo.setReadable(canRead);
        documentInfo.setState(getStateSummary(handle));
        return documentInfo;
    }

    /**
     * Turns an empty Optional into null so that callers can filter with nonNull or test for null.
     */
    private Node getVariant(final Node handle, final WorkflowUtils.Variant state) {
        return WorkflowUtils.getDocumentVariantNode(handle, state).orElse(null);
    }

    private Node getDraft(final Node handle) {
        return getVariant(handle, WorkflowUtils.Variant.DRAFT);
    }

    /**
     * Uses the translated name when a bundle exists, and otherwise the decoded node type name.
     */
    private String localizeDocumentType(final Locale locale, final String type) {
        final Optional<String> translatedNodeTypeName = getStringFromBundle(locale, type);
        return translatedNodeTypeName.orElse(NodeNameCodec.decode(type));
    }

    /**
     * Returns empty when the localization service is not registered or has no bundle for this type
     * and locale; otherwise it uses the bundle's jcr:name entry.
     */
    private Optional<String> getStringFromBundle(final Locale locale, final String type) {
        final LocalizationService service = HippoServiceRegistry.getService(LocalizationService.class);
        if (service != null) {
            final ResourceBundle bundle = service.getResourceBundle(getBundleName(type), locale);
            if (bundle != null) {
                return Optional.of(bundle.getString("jcr:name"));
            }
        }
        return Optional.empty();
    }

    private String getBundleName(final String type) {
        String typeName = type;
        // Unprefixed names get the hipposys namespace: "folder" becomes
        // "hippo:types.hipposys:folder", while "ns:article" becomes "hippo:types.ns:article".
        if (!type.contains(":")) {
            typeName = "hipposys:" + typeName;
        }
        return HIPPO_TYPES + "." + typeName;
    }
}
