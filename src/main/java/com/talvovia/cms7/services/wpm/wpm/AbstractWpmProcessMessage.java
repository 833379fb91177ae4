/*
 * Base class for messages sent to one running process instance. The instance id is fixed when the
 * object is built. The variables are attached later through the setter, and subclasses supply the
 * message name.
 */
package com.talvovia.cms7.services.wpm.wpm;

import com.talvovia.cms7.services.wpm.WpmProcessMessage;
import com.talvovia.cms7.services.wpm.WpmProcessState;
import com.talvovia.cms7.services.wpm.WpmProcessVariables;

public abstract class AbstractWpmProcessMessage<S extends WpmProcessState,
                                                V extends WpmProcessVariables<S>> implements WpmProcessMessage<S, V> {
    private final String processInstanceId;
    /**
     * Not final, and null until setProcessVariables is called; WpmProcessServiceImpl.sendMessage
     * converts whatever is stored here when the message is sent.
     */
    private V             variables;

    protected AbstractWpmProcessMessage(final String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public final String getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public final V getProcessVariables() {
        return variables;
    }

    public void setProcessVariables(final V variables) {
        this.variables = variables;
    }

    @Override
    public String toString() {
        // For a subclass named Ping with instance id 42 and no variables set, this gives
        // Ping:{processInstanceId=42,messageName=<its name>,variables=null}.
        return String.format("%s:{processInstanceId=%s,messageName=%s,variables=%s}",
                getClass().getSimpleName(),
                getProcessInstanceId(),
                getMessageName(),
                getProcessVariables());
    }
}
