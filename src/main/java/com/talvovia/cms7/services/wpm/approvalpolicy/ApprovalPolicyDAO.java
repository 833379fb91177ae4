package com.talvovia.cms7.services.wpm.approvalpolicy;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmProcessReference;

/**
 * The approval policy of a review process.
 */
public interface ApprovalPolicyDAO {

    /**
     * How many reviewers must accept an item before it is approved.
     */
    int getRequiredAccepts(WpmProcessReference<?> reference) throws WpmIllegalStateException;

    /**
     * Whether reviewers see all documents of a project, also those they may not read.
     */
    boolean ignoreDocumentReadPermissions(WpmProcessReference<?> reference) throws WpmIllegalStateException;
}
