/*
 * Converts between typed process objects and plain name-to-value maps using a Jackson
 * ObjectMapper, so property naming and value conversion follow that mapper's configuration. toMap
 * flattens a variables object into a HashMap keyed by property name, and toState binds such a map
 * onto a given state class.
 */
package com.talvovia.cms7.services.wpm.wpm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.talvovia.cms7.services.wpm.WpmProcessState;
import com.talvovia.cms7.services.wpm.WpmProcessVariables;

import java.util.HashMap;
import java.util.Map;

public final class WpmStateVariablesConverterImpl implements WpmStateVariablesConverter {
    private final ObjectMapper objectMapper;

    public WpmStateVariablesConverterImpl(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends WpmProcessState> S toState(final Map<String, Object> map, final Class<S> tClass) {
        // Jackson's convertValue reports a map that cannot be bound to tClass as an
        // IllegalArgumentException.
        return objectMapper.convertValue(map, tClass);
    }


    @Override
    public Map<String, Object> toMap(final WpmProcessVariables<? extends WpmProcessState> v) {
        // String keys with Object values, so nested objects come out as nested maps or lists
        // rather than typed values.
        final MapType mapType = objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class);

        return objectMapper.convertValue(v, mapType);
    }
}
