/*
 * Translates typed workflow calls into calls on an ExternalProcessService. Variables objects are
 * flattened into name-to-value maps by the converter before a process is started or a message is
 * sent. Raw variables read back per instance are rebuilt into objects of the reference's state
 * type. Both collaborators come in through setters and must be set before any call. Of the three
 * operations, only sendMessage wraps a failure of the external service, turning it into a
 * WpmWorkflowException.
 */
package com.talvovia.cms7.services.wpm.wpm;

import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;
import com.talvovia.cms7.services.wpm.WpmProcessMessage;
import com.talvovia.cms7.services.wpm.WpmProcessReference;
import com.talvovia.cms7.services.wpm.WpmProcessService;
import com.talvovia.cms7.services.wpm.WpmProcessState;
import com.talvovia.cms7.services.wpm.WpmProcessVariables;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class WpmProcessServiceImpl implements WpmProcessService {

    private WpmStateVariablesConverter         converter;
    /**
     * Held as a Supplier and asked for the service on every call, so the service instance is never
     * kept by this class.
     */
    private Supplier<ExternalProcessService> externalProcessService;

    public void setConverter(final WpmStateVariablesConverter converter) {
        this.converter = converter;
    }

    public void setExternalProcessService(final Supplier<ExternalProcessService> externalProcessService) {
        this.externalProcessService = externalProcessService;
    }

    @Override
    public <S extends WpmProcessState, V extends WpmProcessVariables<S>> String startProcess(final WpmProcessReference<S> reference,
                                                                                           final String businessKey,
                                                                                           final V variables) {
        final Map<String, Object> map = converter.toMap(variables);
        // The reference contributes only its definition key, and the business key is passed
        // through unchanged; the id string the external service returns is returned as is.
        return externalProcessService.get().startProcess(reference.getProcessDefinitionKey(), businessKey, map);
    }

    @Override
    public <S extends WpmProcessState,
            V extends WpmProcessVariables<S>> void sendMessage(final WpmProcessReference<S> reference, final WpmProcessMessage<S, V> message) {
        // The map is built before the external service is contacted, so a conversion failure
        // surfaces first and is not wrapped as a WpmWorkflowException.
        final Map<String, Object> map = converter.toMap(message.getProcessVariables());
        final String processInstanceId = message.getProcessInstanceId();
        final String messageName = message.getMessageName();

        try {
            externalProcessService.get().messageEventReceived(messageName, processInstanceId, map);
        } catch (ExternalProcessException e) {
            // Both objects format themselves through toString, so the text shows the instance id,
            // message name, variables and definition key.
            final String msg = String.format("Failed to send  %s to process %s", message, reference);
            throw new WpmWorkflowException(msg, e);
        }
    }

    @Override
    public <S extends WpmProcessState> S getState(final WpmProcessReference<S> reference, final String processInstanceId) {
        // Yields null when the instance has no variables, because getStates leaves such instances
        // out of its map.
        return getStates(reference, Collections.singleton(processInstanceId)).get(processInstanceId);
    }

    @Override
    public <S extends WpmProcessState> Map<String, S> getStates(final WpmProcessReference<S> reference, final Set<String> processInstanceIds) {

        // An empty id set returns at once without contacting the external service.
        if (processInstanceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Variables are grouped per instance, then each group's name-to-value map becomes one
        // state object. Instances with no variables are missing from the result. A variable may
        // hold null; of two variables with the same name in one instance the later one is kept.
        return externalProcessService.get().getVariables(processInstanceIds)
                .collect(Collectors.groupingBy(ExternalProcessVariable::getProcessInstanceId,
                        Collectors.collectingAndThen(
                                Collector.of(HashMap::new, (Map<String, Object> map, ExternalProcessVariable variable) -> map.put(variable.getName(), variable.getValue()),
                                        (left, right) -> { left.putAll(right); return left; }),
                                (Map<String, Object> map) -> converter.toState(map, reference.getProcessStateType())
                        )
                        )
                );
    }

}
