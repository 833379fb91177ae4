/*
 * Lists the conditions an action can depend on, each tied to the ErrorCode that
 * ActionFlags.getErrorCodes reports when the condition is false; for example, NOT_RUNNING maps to
 * RUNNING. The nested Builder collects condition values in an EnumMap and turns them into a fresh
 * map or into an ActionFlags for one action.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.talvovia.repository.wpm.project.ErrorCode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public enum Precondition {

    ACTION_ALLOWED_FOR_STATE(ErrorCode.ACTION_NOT_ALLOWED_FOR_STATE),
    TRANSITION_ALLOWED(ErrorCode.TRANSITION_NOT_ALLOWED),
    CHANNELS_PRESENT(ErrorCode.CHANNELS_MISSING),
    DOCUMENTS_PRESENT(ErrorCode.DOCUMENTS_MISSING),
    CHANNELS_OR_DOCUMENTS_PRESENT(ErrorCode.CHANNELS_OR_DOCUMENTS_MISSING),
    NO_DOCUMENTS_BEING_EDITED(ErrorCode.DOCUMENTS_ARE_BEING_EDITED),
    CHANNEL_NO_PENDING_CHANGES(ErrorCode.CHANNEL_PENDING_CHANGES),
    CHANNEL_NO_PENDING_DELETION(ErrorCode.CHANNEL_PENDING_DELETION),
    UPSTREAM_CHANNELS_MODIFIED(ErrorCode.NO_UPSTREAM_CHANNELS_MODIFIED),
    PROJECT_HAS_WORKFLOW_STATE(ErrorCode.PROJECT_WORKFLOW_EMPTY),
    ITEM_NOT_APPROVED(ErrorCode.ITEM_ALREADY_APPROVED),
    ITEM_NOT_REJECTED(ErrorCode.ITEM_ALREADY_REJECTED),
    ITEM_REJECTED(ErrorCode.ITEM_NOT_REJECTED),
    ACTION_ALLOWED(ErrorCode.ACTION_NOT_ALLOWED),
    NOT_RUNNING(ErrorCode.RUNNING),
    RUNNING(ErrorCode.NOT_RUNNING),
    START_BEFORE_END(ErrorCode.SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP);

    private ErrorCode errorCode;

    Precondition(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public static final class Builder {

        /**
         * A later put for the same condition overwrites the earlier value.
         */
        private final Map<Precondition, Boolean> map = new EnumMap<>(Precondition.class);

        public Builder put(final Precondition precondition, final boolean value) {
            map.put(precondition, value);
            return this;
        }

        public Builder putAll(final Map<Precondition, Boolean> map) {
            this.map.putAll(map);
            return this;
        }

        /**
         * Returns a copy, so puts after build do not change maps already handed out.
         */
        public Map<Precondition, Boolean> build() {
            return new EnumMap<>(map);
        }

        /**
         * Example: allowed {approveDocument} and action rejectDocument with RUNNING put as true
         * give allowed false, so isEnabled is false even though getErrorCodes is empty.
         */
        public <A extends Enum<A>> ActionFlags getFlagsForAction(final Set<A> allowed, final A action) {
            final var actionFlags = new ActionFlags();
            actionFlags.getPreconditions().putAll(build());
            actionFlags.setAllowed(allowed.contains(action));
            return actionFlags;
        }
    }
}
