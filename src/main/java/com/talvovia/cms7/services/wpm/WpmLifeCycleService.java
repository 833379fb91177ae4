package com.talvovia.cms7.services.wpm;

public interface WpmLifeCycleService {

    /**
     * This method retrieves information, in seperate steps, from project,
     * workflow
     *
     * @param processInstanceId
     *            The project to be used for this transition
     * @param signalName
     *            Name of signal
     * @param payload
     *            Payload of signal
     */
    void transition(String processInstanceId, String signalName, String payload) throws WpmIllegalStateException;
}
