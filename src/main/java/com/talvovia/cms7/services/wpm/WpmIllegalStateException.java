/*
 * Checked exception carrying a set of string error codes alongside the message; the enum-based
 * constructors store the constant names, so callers read every code through getErrorCodes as a
 * plain string.
 */
package com.talvovia.cms7.services.wpm;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WpmIllegalStateException extends Exception {

    private final Set<String> errorCodes;

    public WpmIllegalStateException(final String message, final Set<String> errorCodes) {
        super(message);
        this.errorCodes = errorCodes;
    }

    public WpmIllegalStateException(final String message, final Throwable cause, final Set<String> errorCodes) {
        super(message, cause);
        this.errorCodes = errorCodes;
    }

    /**
     * Converts each enum constant to its name, so constants with the same name from different enum
     * types merge into one entry.
     */
    public WpmIllegalStateException(final String message, final Enum<?>... errorCodes) {
        this(message, Stream.of(errorCodes).map(Enum::name).collect(Collectors.toSet()));
    }

    public WpmIllegalStateException(final String message, final Throwable cause, final Enum<?>... errorCodes) {
        this(message, cause, Stream.of(errorCodes).map(Enum::name).collect(Collectors.toSet()));
    }

    public Set<String> getErrorCodes() {
        return errorCodes;
    }

}
