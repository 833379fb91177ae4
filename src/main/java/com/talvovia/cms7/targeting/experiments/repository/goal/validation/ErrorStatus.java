/*
 * Carries an error code plus named string arguments for a failed goal operation, and is serialized
 * to JSON with a message built from them. Each exception subclass stores its arguments under the
 * keys toString reads, such as fieldName, name, mountId, path and channelName, so a key and the
 * code that reads it must change together.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class ErrorStatus {
    public enum ErrorCode {
        MISSING_FIELD,
        GOAL_ALREADY_EXISTS,
        GOAL_NOT_FOUND,
        CHANNEL_NOT_FOUND,
        PATH_NOT_FOUND,
        INVALID_FIELD,
        READ_ONLY,
        UNAUTHORIZED,
        UNKNOWN
    }

    @JsonProperty
    private final ErrorCode error;

    public ErrorCode getError() {
        return error;
    }

    /**
     * Returns an immutable copy, so callers cannot change the arguments; after construction,
     * addArgument is the only way to add one.
     */
    public Map<String, String> getArguments() {
        return new ImmutableMap.Builder<String, String>()
                .putAll(arguments)
                .build();
    }

    public void addArgument(final String argumentName, final String argumentValue) {
        arguments.put(argumentName, argumentValue);
    }

    @JsonProperty
    private Map<String, String> arguments = new HashMap<>();

    @JsonProperty("message")
    public String getMessage() {
        return toString();
    }

    ErrorStatus(final ErrorCode error, final String argumentName, final String argumentValue) {
        this.error = error;
        this.arguments.put(argumentName, argumentValue);
    }

    public static ErrorStatus from(final ErrorCode error, final String argumentName, final String argumentValue) {
        return new ErrorStatus(error, argumentName, argumentValue);
    }

    public static ErrorStatus unknown(final String message) {
        return new ErrorStatus(ErrorCode.UNKNOWN, "message", message);
    }

    @Override
    public String toString() {
        // A missing key prints as null inside the text. UNAUTHORIZED and UNKNOWN fall to the
        // default and print the whole map, so unknown("timeout") gives {message=timeout}.
        switch (error) {
            case MISSING_FIELD:
                return "Missing mandatory field '" + arguments.get("fieldName") + "'";
            case GOAL_ALREADY_EXISTS:
                return "Another goal with name '" + arguments.get("name") + "' already exists";
            case GOAL_NOT_FOUND:
                return "Goal with id '" + arguments.get("id") + "' not found";
            case CHANNEL_NOT_FOUND:
                return "No channel with given mountId='" + arguments.get("mountId") + "' exists";
            case READ_ONLY:
                return "Goal '" + arguments.get("name") + "' is read-only";
            case INVALID_FIELD:
                return "Invalid value of the field '" + arguments.get("fieldName") + "'";
            case PATH_NOT_FOUND:
                // PATH_NOT_FOUND is the only case that reads two keys; PathNotFoundException adds
                // the second one with addArgument.
                return "Path '" + arguments.get("path") + "' does not exist in the channel '" + arguments.get("channelName") + "'";
            default:
                return arguments.toString();
        }
    }
}
