/*
 * Validation error for a target page absent from a channel; it carries both the path and the
 * channel name, which ErrorStatus combines into one message.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

public class PathNotFoundException extends GoalValidationException {
    public static final String PATH_KEY = "path";
    public static final String CHANNEL_KEY = "channelName";
    
    public PathNotFoundException(final String targetPage, final String channelName) {
        super(createErrorStatus(targetPage, channelName));
    }

    private static ErrorStatus createErrorStatus(final String targetPage, final String channelName) {

        final ErrorStatus status = ErrorStatus.from(ErrorStatus.ErrorCode.PATH_NOT_FOUND, PATH_KEY, targetPage);
        // from() takes a single argument, so the channel name is added afterwards.
        status.addArgument(CHANNEL_KEY, channelName);

        return status;
    }
}
