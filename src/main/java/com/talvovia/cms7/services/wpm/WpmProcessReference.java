/*
 * Links a process definition key to its state type's class.
 */
package com.talvovia.cms7.services.wpm;

public interface WpmProcessReference<S extends WpmProcessState> {

    Class<S> getProcessStateType();

    String getProcessDefinitionKey();
}
