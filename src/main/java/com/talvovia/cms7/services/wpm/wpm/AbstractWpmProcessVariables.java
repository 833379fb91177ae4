/*
 * Base class of process variable beans that holds the acting user and the item id. toMap exposes
 * them as a map, and subclasses extend it by overriding toMap and calling super first.
 */
package com.talvovia.cms7.services.wpm.wpm;

import java.util.HashMap;
import java.util.Map;

import com.talvovia.cms7.services.wpm.WpmProcessState;
import com.talvovia.cms7.services.wpm.WpmProcessVariables;

/**
 * Variables handed to an external process: who acts, and on which item.
 */
public abstract class AbstractWpmProcessVariables<S extends WpmProcessState> implements WpmProcessVariables<S> {

    private String userId;
    private String itemId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(final String itemId) {
        this.itemId = itemId;
    }

    protected Map<String, Object> toMap() {
        // A fresh HashMap on each call, so subclasses may add to it. Unset fields appear as keys
        // with null values.
        final Map<String, Object> variables = new HashMap<>();
        variables.put("userId", userId);
        variables.put("itemId", itemId);
        return variables;
    }

    @Override
    public String toString() {
        // Prints the overriding toMap, so the text shows subclass variables too, in HashMap order.
        return toMap().toString();
    }
}
