package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Whether an action may run: the allowed flag plus named preconditions that must all hold.
 */
public class ActionFlags {

    private boolean allowed;
    private Map<Precondition, Boolean> preconditions = new EnumMap<>(Precondition.class);

    /**
     * @return true if @{link ActionFlags#isAllowed()} and all entries in @{link ActionFlags#preconditions} have value
     * true.
     */
    public boolean isEnabled() {
        // With no preconditions, allMatch is true, so enabled then equals allowed.
        return isAllowed() && preconditions.values().stream().allMatch(p -> p);
    }

    /**
     * Setting enabled to anything clears the preconditions
     */
    public void setEnabled(final boolean enabled) {
        // The empty map is immutable, so any later put through getPreconditions throws
        // UnsupportedOperationException.
        preconditions = Collections.emptyMap();
    }

    /**
     * @return a Set with error codes for each @{@link Precondition} where there value equals false.
     */
    public Set<String> getErrorCodes() {
        // Empty when every precondition holds. It is a Set, so order is lost.
        return preconditions.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(e -> e.getKey().getErrorCode().name())
                .collect(Collectors.toSet());
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(final boolean allowed) {
        this.allowed = allowed;
    }

    /**
     * Live map, not a copy. Precondition.Builder fills it through this getter.
     */
    @JsonIgnore
    public Map<Precondition, Boolean> getPreconditions() {
        return preconditions;
    }

}
