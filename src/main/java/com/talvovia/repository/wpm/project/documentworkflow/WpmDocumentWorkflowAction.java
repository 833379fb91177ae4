/*
 * Defines three extra document workflow actions, approve, reject and reattachReview. Each is named
 * with this class's fully qualified name plus a dot as a prefix. It also builds two fixed,
 * read-only sets of action names: the three extra actions, and the standard actions allowed on
 * project documents.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import org.hippoecm.repository.api.DocumentWorkflowAction;

import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toSet;

public class WpmDocumentWorkflowAction extends DocumentWorkflowAction {

    public static WpmDocumentWorkflowAction approve() {
        return new WpmDocumentWorkflowAction("approve");
    }

    public static WpmDocumentWorkflowAction reject() {
        return new WpmDocumentWorkflowAction("reject");
    }

    public static WpmDocumentWorkflowAction reattachReview() {
        return new WpmDocumentWorkflowAction("reattachReview");
    }

    /**
     * Must stay above WPM_SPECIFIC_ACTIONS_SET: static fields initialize in text order and the
     * factory calls there read this value, so declared later it would still be null and the names
     * would start with "null".
     */
    private static final String NAMESPACE = WpmDocumentWorkflowAction.class.getName() + ".";

    /**
     * Every factory call makes a new instance, so actions elsewhere are matched by their getAction
     * strings, not by identity.
     */
    public static final Set<String> WPM_SPECIFIC_ACTIONS_SET = Stream.of(
            WpmDocumentWorkflowAction.approve(),
            WpmDocumentWorkflowAction.reject(),
            WpmDocumentWorkflowAction.reattachReview()
    ).map(WpmDocumentWorkflowAction::getAction).collect(collectingAndThen(toSet(), Collections::unmodifiableSet));

    // Document workflow actions supported for project documents
    public static final Set<String> PROJECT_DOCUMENT_ACTIONS_SET = Stream.of(
            DocumentWorkflowAction.obtainEditableInstance(),
            DocumentWorkflowAction.commitEditableInstance(),
            DocumentWorkflowAction.disposeEditableInstance(),
            DocumentWorkflowAction.delete(),
            DocumentWorkflowAction.branch(),
            DocumentWorkflowAction.removeBranch()
    ).map(DocumentWorkflowAction::getAction).collect(collectingAndThen(toSet(), Collections::unmodifiableSet));

    /**
     * Example: approve() yields the action name
     * com.talvovia.repository.wpm.project.documentworkflow.WpmDocumentWorkflowAction.approve.
     */
    protected WpmDocumentWorkflowAction(final String action) {
        super(NAMESPACE + action);
    }
}
