// Stand-in for the host's workspace, which also gives access to the workflows.
package org.hippoecm.repository.api;

import javax.jcr.Workspace;

public interface HippoWorkspace extends Workspace {

    WorkflowManager getWorkflowManager() throws javax.jcr.RepositoryException;
}
