package com.talvovia.cms7.services.wpm.project;

import java.io.Serializable;

/**
 * Review status of one item for one user; Serializable so it can be stored or sent with its owner.
 */
public interface Review extends Serializable {

    /**
     * @return <code>true</code> if item can be approved
     */
    boolean isApproveEnabled();

    /**
     * @return <code>true</code> if item can be rejected
     */
    boolean isRejectEnabled();

    /**
     * @return <code>true</code> if item has been rejected
     */
    boolean isRejected();

    /**
     * @return required number of approvals
     */
    int getRequiredApprovals();

    /**
     * @return number of approvals
     */
    int getApprovals();

    /**
     * @return number of rejections
     */
    int getRejections();
}
