// Stand-in for the host's workflow context: who runs a workflow, and the session it works with.
package org.hippoecm.repository.api;

import javax.jcr.Session;

public interface WorkflowContext {

    String getUserIdentity();

    /**
     * The session the workflow writes with; it has the rights of the workflow, not of the user.
     */
    Session getInternalWorkflowSession();
}
