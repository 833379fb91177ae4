/*
 * Validation error for a mount id with no channel, stored under the mountId key that ErrorStatus
 * prints.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class ChannelNotFoundException extends GoalValidationException {
    public static final String ARGUMENT_KEY = "mountId";

    public ChannelNotFoundException(final String mountId) {
        super(ErrorStatus.ErrorCode.CHANNEL_NOT_FOUND, ARGUMENT_KEY, mountId);
    }
}
