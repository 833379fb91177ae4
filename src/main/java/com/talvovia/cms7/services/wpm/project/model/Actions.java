/*
 * Immutable holder of the actions available at project, channel and document level. The
 * constructor keeps the three given sets as they are, without copying, so later changes by whoever
 * owns those sets show through the getters.
 */
package com.talvovia.cms7.services.wpm.project.model;

import java.util.Set;

public final class Actions {

    private final Set<Action> projectActions;
    private final Set<ChannelAction> channelActions;
    private final Set<DocumentAction> documentActions;

    public Actions(final Set<Action> projectActions, final Set<ChannelAction> channelActions,
            final Set<DocumentAction> documentActions) {
        this.projectActions = projectActions;
        this.channelActions = channelActions;
        this.documentActions = documentActions;
    }

    public Set<Action> getProjectActions() {
        return projectActions;
    }

    public Set<ChannelAction> getChannelActions() {
        return channelActions;
    }

    public Set<DocumentAction> getDocumentActions() {
        return documentActions;
    }

}
