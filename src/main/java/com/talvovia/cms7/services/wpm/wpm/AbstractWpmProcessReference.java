/*
 * Base class for references to one process definition: it keeps the definition key that
 * WpmProcessServiceImpl hands to the external process service, while subclasses name the state
 * type used to rebuild state objects.
 */
package com.talvovia.cms7.services.wpm.wpm;

import com.talvovia.cms7.services.wpm.WpmProcessReference;
import com.talvovia.cms7.services.wpm.WpmProcessState;

public abstract class AbstractWpmProcessReference<S extends WpmProcessState> implements WpmProcessReference<S> {

    private final String processDefinitionKey;

    protected AbstractWpmProcessReference(final String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }

    @Override
    public final String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    @Override
    public String toString() {
        // Reads the simple name of the state type, so getProcessStateType must return a class here
        // or toString fails.
        return String.format("%s{processDefinitionKey=%s,processStateType=%s}",
                getClass().getSimpleName(), getProcessDefinitionKey(), getProcessStateType().getSimpleName());
    }
}
