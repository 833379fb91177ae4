// Stand-in for the host's workflow manager: hands out the workflow of a category for a node.
package org.hippoecm.repository.api;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public interface WorkflowManager {

    Workflow getWorkflow(String category, Node node) throws RepositoryException;
}
