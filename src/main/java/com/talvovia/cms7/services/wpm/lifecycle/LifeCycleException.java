/*
 * Carries the error codes of a refused or failed transition up to the caller. The codes come
 * either as enum constants or as strings that are already named, and both forms go straight to
 * WpmIllegalStateException.
 */
package com.talvovia.cms7.services.wpm.lifecycle;

import java.util.Set;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;

/**
 * A life-cycle transition is not allowed, or failed.
 */
public class LifeCycleException extends WpmIllegalStateException {

    public LifeCycleException(final String message, final Enum<?>... errorCodes) {
        super(message, errorCodes);
    }

    public LifeCycleException(final String message, final Set<String> errorCodes) {
        super(message, errorCodes);
    }
}
