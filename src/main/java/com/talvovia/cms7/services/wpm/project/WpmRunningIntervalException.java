/*
 * Builds a message stating that the first instant lies before the second, so callers pass the two
 * instants and their field names in the order that makes the sentence true, together with the
 * ErrorCode.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.time.Instant;

public class WpmRunningIntervalException extends WpmIllegalStateException {

    public static final String FIRST_NOT_BEFORE_SECOND = "%s:{%s} is before %s:{%s}, that's invalid";

    public WpmRunningIntervalException(final Instant first, final Instant second,
                                       final String firstFieldName, final String secondFieldName,
                                       final ErrorCode errorCode) {
        super(String.format(FIRST_NOT_BEFORE_SECOND, firstFieldName, first, secondFieldName, second), errorCode);
    }
}
