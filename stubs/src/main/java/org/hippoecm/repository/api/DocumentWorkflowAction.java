// Stand-in for the host's document workflow action: an action name with its event payload.
package org.hippoecm.repository.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DocumentWorkflowAction implements WorkflowAction {

    public enum DocumentPayloadKey {
        BRANCH_ID("branchId"),
        REASON("reason");

        private final String key;

        DocumentPayloadKey(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final String action;
    private final Map<String, Serializable> eventPayload = new HashMap<>();

    public DocumentWorkflowAction(final String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Serializable> getEventPayload() {
        return eventPayload;
    }

    public DocumentWorkflowAction addEventPayload(final String key, final Serializable value) {
        eventPayload.put(key, value);
        return this;
    }

    public static DocumentWorkflowAction obtainEditableInstance() {
        return new DocumentWorkflowAction("obtainEditableInstance");
    }

    public static DocumentWorkflowAction commitEditableInstance() {
        return new DocumentWorkflowAction("commitEditableInstance");
    }

    public static DocumentWorkflowAction disposeEditableInstance() {
        return new DocumentWorkflowAction("disposeEditableInstance");
    }

    public static DocumentWorkflowAction delete() {
        return new DocumentWorkflowAction("delete");
    }

    public static DocumentWorkflowAction branch() {
        return new DocumentWorkflowAction("branch");
    }

    public static DocumentWorkflowAction removeBranch() {
        return new DocumentWorkflowAction("removeBranch");
    }

    public static DocumentWorkflowAction publishBranch() {
        return new DocumentWorkflowAction("publishBranch");
    }
}
