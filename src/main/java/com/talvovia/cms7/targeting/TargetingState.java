/*
 * Read-only view of one request's targeting: its log entry, visitor, profile, explanation and
 * tracking flag.
 */
package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.explanation.Explanation;

public interface TargetingState {

    RequestLogEntry getRequestLogEntry();

    Visitor getVisitor();

    TargetingProfile getProfile();

    Explanation getExplanation();

    boolean isTracking();
}
