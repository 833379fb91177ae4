/*
 * Event whose source is the released TargetingState; since the constructor accepts only that type,
 * the getSource cast holds.
 */
package com.talvovia.cms7.targeting;

import java.util.EventObject;

public class TargetingStateReleasedEvent extends EventObject {

    public TargetingStateReleasedEvent(final TargetingState targetingState) {
        super(targetingState);
    }

    @Override
    public TargetingState getSource() {
        return (TargetingState) super.getSource();
    }
}
