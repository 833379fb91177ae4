package com.talvovia.cms7.targeting.rest.model;

/**
 * A characteristic with its target groups, as the reply to a change, with a success flag and
 * message.
 */
public class CharacteristicResponse extends CharacteristicRepresentation {

    private boolean success;
    private String message;

    /**
     * Only the flag and the message are set here. Inherited fields keep whatever the superclass
     * constructor gives them.
     */
    public CharacteristicResponse(final boolean success, final String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
