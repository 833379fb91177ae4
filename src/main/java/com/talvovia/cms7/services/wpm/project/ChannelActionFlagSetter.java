/*
 * Computes, for one channel of a project, an ActionFlags entry for every ChannelAction value and
 * stores the resulting map on that channel. setActions loops over all actions, records whether the
 * project state permits each one, and only then merges in action-specific preconditions chosen by
 * getPreconditions. Those preconditions draw on the project state, the channel's own fields and
 * the Review the superclass supplies for the channel. The only per-call state is local, so
 * ActionFlagsSetter reuses one instance for all channels of the same project.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.ActionFlags;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.cms7.services.wpm.project.model.Precondition;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class ChannelActionFlagSetter extends ItemActionFlagSetter {

    // used for tracking actions that a user is allowed to do. This therefore does
    // not include actions like addMessage which in general are always allowed,
    // unless the project is not in the state which allows this action.
    private final Set<ChannelAction> allowedActions;

    /**
     * The boolean is forwarded unchanged to the superclass; ActionFlagsSetter passes its
     * dependenciesExist value here.
     */
    ChannelActionFlagSetter(final ProjectInfo projectInfo,
                            final boolean hasWorkflowState,
                            final Set<ChannelAction> allowedActions) {
        super(projectInfo, hasWorkflowState);
        this.allowedActions = allowedActions;
    }

    void setActions(ChannelInfo channelInfo) {
        // EnumMap keys follow the declaration order of ChannelAction, so callers see actions in a
        // stable order.
        final Map<ChannelAction, ActionFlags> actions = new EnumMap<>(ChannelAction.class);

        // The review is fetched once per channel and shared by every review-based precondition; it
        // may be null, which the approve, reject and reset helpers answer with an empty map.
        final Review review = getReview(channelInfo);

        for (ChannelAction action : ChannelAction.values()) {
            boolean actionAllowedForState = ProjectStateUtil.actionAllowed(projectInfo.getState(), action);
            final Precondition.Builder builder = new Precondition.Builder()
                    .put(Precondition.ACTION_ALLOWED_FOR_STATE, actionAllowedForState);

            // When the state forbids the action, no further preconditions are gathered, so the
            // builder holds only ACTION_ALLOWED_FOR_STATE set to false.
            if (actionAllowedForState) {
                builder.putAll(getPreconditions(action, channelInfo, review)) ;
            }

            // The user's permitted-action set goes to the builder together with the action; how it
            // combines with the preconditions is decided by the builder.
            actions.put(action, builder.getFlagsForAction(allowedActions, action));
        }

        channelInfo.setActions(actions);
    }

    private Map<Precondition, Boolean> getPreconditions(final ChannelAction action,
                                                        final ChannelInfo channelInfo,
                                                        final Review review) {

       // Any ChannelAction without a case here reaches the default branch and throws whenever the
       // project state allows that action, failing setActions for the whole channel.
       switch (action) {

           case addMessage:
               return addMessageEnabled(channelInfo);
           case deleteChannel:
               return deleteChannelEnabled(channelInfo);
           case approveChannel:
               return approveEnabled(review);
           case rejectChannel:
               return rejectEnabled(review);
           case resetChannel:
               return resetEnabled(review, channelInfo);
           default:
               throw new WpmWorkflowException(String.format("Preconditions for action '%s' are unknown.", action));

       }
    }

    /**
     * Deleting a channel requires the channel to be rejected when the project is in review, and the channel not to
     * be marked as <code>pending deletion</code> when the project is unapproved.
     * @param channelInfo details about the status of the channel
     * @return the flags
     */
    private Map<Precondition, Boolean> deleteChannelEnabled(final ChannelInfo channelInfo) {

        // In project states other than IN_REVIEW and UNAPPROVED nothing is added, so deletion then
        // depends only on the state check and the user's permissions.
        final Precondition.Builder builder = new Precondition.Builder();

        // a rejected channel can be deleted when the project is in state 'in review'
        if (ProjectState.IN_REVIEW.equals(projectInfo.getState())) {
            // Rejection is inferred from the reject user ids: an empty collection yields
            // ITEM_REJECTED false, while one id yields true.
            builder.put(Precondition.ITEM_REJECTED, !channelInfo.getRejectUserIds().isEmpty());
        }

        if (ProjectState.UNAPPROVED.equals(projectInfo.getState())) {
            builder.put(Precondition.CHANNEL_NO_PENDING_DELETION, !channelInfo.isPendingDeletion());
        }

        return builder.build();
    }

    /**
     * Adding a message is blocked only for an unapproved project whose channel is marked pending
     * deletion; in every other state the map is empty.
     */
    private Map<Precondition, Boolean> addMessageEnabled(final ChannelInfo channelInfo) {

        final Precondition.Builder builder = new Precondition.Builder();

        if (ProjectState.UNAPPROVED.equals(projectInfo.getState())) {
            builder.put(Precondition.CHANNEL_NO_PENDING_DELETION, !channelInfo.isPendingDeletion());
        }

        return builder.build();
    }

    /**
     * Only a non-null review contributes; its isApproveEnabled value is stored under
     * ITEM_NOT_APPROVED.
     */
    final Map<Precondition, Boolean> approveEnabled(final Review review) {
        return Optional.ofNullable(review)
                .map(r -> new Precondition.Builder().put(Precondition.ITEM_NOT_APPROVED, r.isApproveEnabled()).build())
                .orElse(Collections.emptyMap());

    }

    /**
     * Mirrors approveEnabled, storing isRejectEnabled under ITEM_NOT_REJECTED.
     */
    final Map<Precondition, Boolean> rejectEnabled(final Review review) {
        return Optional.ofNullable(review)
                .map(r -> new Precondition.Builder().put(Precondition.ITEM_NOT_REJECTED, r.isRejectEnabled()).build())
                .orElse(Collections.emptyMap());
    }

    /**
     * Reset needs both entries: a rejected review whose channel has one user id in its
     * changedBySet gets CHANNEL_NO_PENDING_CHANGES false.
     */
    private Map<Precondition, Boolean> resetEnabled(final Review review, final ChannelInfo channelInfo) {
        return Optional.ofNullable(review)
                .map(r -> new Precondition.Builder()
                        .put(Precondition.ITEM_REJECTED, r.isRejected())
                        .put(Precondition.CHANNEL_NO_PENDING_CHANGES, channelInfo.getChangedBySet().isEmpty())
                        .build()
                )
                .orElse(Collections.emptyMap());
    }

}
