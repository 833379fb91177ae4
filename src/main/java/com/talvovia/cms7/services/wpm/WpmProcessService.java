package com.talvovia.cms7.services.wpm;

import java.util.Map;
import java.util.Set;

public interface WpmProcessService {

    <S extends WpmProcessState, V extends WpmProcessVariables<S>> String startProcess(
            WpmProcessReference<S> processReference,
            String businessKey,
            V variables);

    /**
     * All messages sent by the WPM will be correlated with one and only one active process instance.
     * It is not allowed to send a message when zero or multiple active process instances are matched.
     * </br>The used {@link WpmProcessReference} will help in writing a better API where for every process the
     * correct messages can be sent.
     */
    <S extends WpmProcessState, V extends WpmProcessVariables<S>> void sendMessage(
            WpmProcessReference<S> processReference,
            WpmProcessMessage<S, V> message);

    <S extends WpmProcessState> S getState(WpmProcessReference<S> processReference,
            String processInstanceId);

    <S extends WpmProcessState> Map<String, S> getStates(WpmProcessReference<S> processReference,
            Set<String> processInstanceIds);
}
