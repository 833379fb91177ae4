// Stand-in for the host's workflow: the operations an editor can perform on a repository node.
package org.hippoecm.repository.api;

public interface Workflow {
}
