/*
 * Pairs a message name and target process instance with typed variables.
 */
package com.talvovia.cms7.services.wpm;

public interface WpmProcessMessage<S extends WpmProcessState, V extends WpmProcessVariables<S>> {

    String getProcessInstanceId();

    String getMessageName();

    V getProcessVariables();
}
