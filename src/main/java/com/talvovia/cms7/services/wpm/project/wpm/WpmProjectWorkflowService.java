/*
 * Project review workflow operations: start a review process for a set of items, read process
 * state, act on single items of a running process, and cancel it. Every operation takes the acting
 * user id. Item actions and cancel address the process by its instance id.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import java.util.Map;
import java.util.Set;

public interface WpmProjectWorkflowService {

    boolean ignoreDocumentReadPermissions();

    String requestWorkflowProcess(String userId, String businessKey, Set<String> itemIds);

    WpmProjectWorkflowState getState(final String userId, final String businessKey, final String processInstanceId);

    Map<String, WpmProjectWorkflowState> getStates(final String userId, final Set<String> processInstanceIds);

    void approveItem(String userId, String businessKey, String itemId, String processInstanceId);

    void rejectItem(String userId, String businessKey, String changesItemId, String processInstanceId);

    void resetItem(String userId, String businessKey, String itemId, String processInstanceId);

    void removeItem(String userId, String businessKey, String copyItemId, String processInstanceId);

    void cancel(String userId, String businessKey, String processInstanceId);

}
