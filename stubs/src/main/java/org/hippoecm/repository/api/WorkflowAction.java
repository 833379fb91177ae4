// Stand-in for the host's workflow action: one operation requested from a workflow.
package org.hippoecm.repository.api;

public interface WorkflowAction {
}
