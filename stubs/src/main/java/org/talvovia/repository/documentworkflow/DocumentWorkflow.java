// Stand-in for the host's document workflow: what an editor can do with a document handle and its branches.
package org.talvovia.repository.documentworkflow;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.api.Workflow;
import org.hippoecm.repository.api.WorkflowAction;
import org.hippoecm.repository.api.WorkflowException;

public interface DocumentWorkflow extends Workflow {

    Node getNode();

    /**
     * The actions allowed now on the given branch, each mapped to whether it is allowed.
     */
    Map<String, Serializable> hints(String branchId) throws WorkflowException, RemoteException, RepositoryException;

    Object triggerAction(WorkflowAction action) throws WorkflowException;

    /**
     * Makes the branch's content the master content, removes the branch, and publishes when asked.
     */
    void reintegrateBranch(String branchId, boolean publish) throws WorkflowException;

    void removeBranch(String branchId) throws WorkflowException;
}
