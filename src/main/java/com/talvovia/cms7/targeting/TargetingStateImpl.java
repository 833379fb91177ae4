package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.explanation.Explanation;

/**
 * The state of one request; without tracking there is no visitor and no request log entry, and
 * no explanation is made.
 */
public class TargetingStateImpl implements TargetingState {

    private final Visitor visitor;
    private final RequestLogEntry requestLogEntry;
    private final TargetingProfile profile;

    public TargetingStateImpl(final Visitor visitor, final RequestLogEntry requestLogEntry, final TargetingProfile profile) {
        this.visitor = visitor;
        this.requestLogEntry = requestLogEntry;
        this.profile = profile;
    }

    @Override
    public RequestLogEntry getRequestLogEntry() {
        return requestLogEntry;
    }

    @Override
    public Visitor getVisitor() {
        return visitor;
    }

    @Override
    public TargetingProfile getProfile() {
        return profile;
    }

    @Override
    public Explanation getExplanation() {
        // No explanation is ever made.
        return null;
    }

    @Override
    public boolean isTracking() {
        // Tracking follows the visitor alone. A state is created with a visitor only together with
        // its log entry, and release uses both.
        return visitor != null;
    }
}
