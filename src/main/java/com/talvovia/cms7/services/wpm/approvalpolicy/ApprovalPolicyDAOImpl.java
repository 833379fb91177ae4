/*
 * Reads a review process's approval policy from the repository node below the policies folder
 * whose name is the reference's process definition key, and falls back to defaults when that node
 * does not exist. Both public lookups go through one synchronized helper. That helper first
 * discards pending changes of the shared session and then resolves the path, so each call sees the
 * latest persisted policy. Repository failures are rethrown as WpmIllegalStateException.
 */
package com.talvovia.cms7.services.wpm.approvalpolicy;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import com.talvovia.cms7.services.wpm.WpmProcessReference;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;

import org.hippoecm.repository.util.JcrUtils;

/**
 * Reads the approval policy of a process from the node named after its process definition key
 * below {@value #POLICIES}; without such a node one accept suffices and read permissions count.
 */
public class ApprovalPolicyDAOImpl implements ApprovalPolicyDAO {

    public static final String POLICIES = "/hippowpm:hippowpm/hippowpm:approvalpolicies";

    private final Session session;

    public ApprovalPolicyDAOImpl(final Session session) {
        this.session = session;
    }

    @Override
    public int getRequiredAccepts(final WpmProcessReference<?> reference) throws WpmIllegalStateException {
        try {
            final Node policy = getPolicy(reference);
            // A missing node and a missing property both give 1. Otherwise the stored value is
            // read as a long and narrowed to int, so a stored 3 yields 3.
            return policy == null ? 1 : JcrUtils.getLongProperty(policy, "hippowpm:requiredAccepts", 1L).intValue();
        } catch (RepositoryException e) {
            throw new WpmIllegalStateException("Cannot read the approval policy", e);
        }
    }

    @Override
    public boolean ignoreDocumentReadPermissions(final WpmProcessReference<?> reference) throws WpmIllegalStateException {
        try {
            final Node policy = getPolicy(reference);
            // False unless the node exists and its flag property is true; an absent property
            // counts as false.
            return policy != null && JcrUtils.getBooleanProperty(policy, "hippowpm:ignoreDocumentReadPermissions", false);
        } catch (RepositoryException e) {
            throw new WpmIllegalStateException("Cannot read the approval policy", e);
        }
    }

    /**
     * Synchronized so the refresh and the read on the single shared session run under one lock and
     * one caller's refresh cannot interleave with another's read.
     */
    private synchronized Node getPolicy(final WpmProcessReference<?> reference) throws RepositoryException {
        session.refresh(false);
        return JcrUtils.getNodeIfExists(POLICIES + "/" + reference.getProcessDefinitionKey(), session);
    }
}
