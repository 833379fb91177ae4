package com.talvovia.cms7.services.bpm;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Service to start or send messages to an external process.
 * Methods take variables arguments because the implementation can be anything.
 * A service should do all needed sanitisation/type conversion of the variables values
 */
public interface ExternalProcessService {

    /**
     * Start an external process.
     * Note that if the implementation interacts with JCR, it most likely should not create a new session.
     * Therefore the session making the request should be available as a {@link javax.jcr.Session} as a process variable.
     * and the changes should be made available in the transaction started by the request.
     *
     * @param processDefinitionKey id of the external process
     * @param businessKey used to put the process in relation to other entities. For Jbpm it has no functional meaning.
     *                    A process can be started without business key. In this case it is auto generated.
     *                    The business key is meant to start a process that builds upon an other product.
     *                    The goal of the business key is to correlate the two processes for retrieval.
     * @param variables variables that can be made available by the process.
     * @return id of the started process
     * @throws ExternalProcessException
     */
    String startProcess(final String processDefinitionKey, final String businessKey, final Map<String, Object> variables);

    /**
     * Send a message to an external process.
     * See {@link #startProcess(String, String, java.util.Map)} for functional details on the businessKey
     *
     * @param messageName name of the message
     * @param businessKey  used to find one and only one process instance. If 0 or more as one process instance
     *                    match than an exception is thrown
     * @param variables variables made available to the receiving process
     * @throws ExternalProcessException
     */
    void messageEventReceived(final String messageName, final String businessKey, final Map<String, Object> variables);


    /**
     * Retrieves process variables <strong>that are available to the users server side</strong>.
     * The implementation does the actual retrieval of variables and is expected to
     * convert the received variables to meaningful java objects.
     * @param processInstanceIds if empty or null the caller will receive an empty stream
     */
    Stream<ExternalProcessVariable> getVariables(final Set<String> processInstanceIds);

}
