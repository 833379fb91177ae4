/*
 * Extends the base process variables with review-specific values. toMap adds them to the base map
 * under the keys requiredAccepts, itemIds and transitionMap.
 */
package com.talvovia.cms7.services.wpm.project.wpm;

import java.util.Map;
import java.util.Set;

import com.talvovia.cms7.services.wpm.wpm.AbstractWpmProcessVariables;

/**
 * Variables that start a project review: the items to review, how many accepts each needs, and
 * the transitions the process signals back, by transition constant name.
 */
public class WpmProjectWorkflowVariables extends AbstractWpmProcessVariables<WpmProjectWorkflowState> {

    /**
     * Stays 0 when never set; it goes into the map as a boxed Integer.
     */
    private int requiredAccepts;
    private Set<String> itemIds;
    private Map<String, String> transitionMap;

    public int getRequiredAccepts() {
        return requiredAccepts;
    }

    public void setRequiredAccepts(final int requiredAccepts) {
        this.requiredAccepts = requiredAccepts;
    }

    public Set<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(final Set<String> itemIds) {
        this.itemIds = itemIds;
    }

    public Map<String, String> getTransitionMap() {
        return transitionMap;
    }

    public void setTransitionMap(final Map<String, String> transitionMap) {
        this.transitionMap = transitionMap;
    }

    @Override
    protected Map<String, Object> toMap() {
        // Starts from the base map so userId and itemId are kept. The set and the map are put in
        // by reference and are null if never set.
        final Map<String, Object> variables = super.toMap();
        variables.put("requiredAccepts", requiredAccepts);
        variables.put("itemIds", itemIds);
        variables.put("transitionMap", transitionMap);
        return variables;
    }
}
