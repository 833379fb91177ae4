/*
 * Key names for workflow feedback values, each prefixed with this class's fully qualified name and
 * a dot.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

public class WpmDocumentWorkflowFeedback {
    private static final String NAMESPACE           = WpmDocumentWorkflowFeedback.class.getName() + ".";
    public static final  String PROJECT_ERROR_CODE  = NAMESPACE + "projectErrorCode";
    public static final  String REVIEW_STATUS       = NAMESPACE + "reviewStatus";
}
