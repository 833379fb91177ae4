package com.talvovia.cms7.services.wpm.wpm;

import com.talvovia.cms7.services.wpm.WpmProcessState;
import com.talvovia.cms7.services.wpm.WpmProcessVariables;

import java.util.Map;

/**
 * Converts {@link WpmProcessVariables} to a map of process variables, and a map of process variables to a
 * {@link WpmProcessState}.
 */
interface WpmStateVariablesConverter {

    /**
     * Turns typed variables into a flat name-to-value map. toState does the reverse for a given
     * state class.
     */
    Map<String, Object> toMap(WpmProcessVariables<? extends WpmProcessState> v);

    <S extends WpmProcessState> S toState(Map<String, Object> map, Class<S> tClass);
}
