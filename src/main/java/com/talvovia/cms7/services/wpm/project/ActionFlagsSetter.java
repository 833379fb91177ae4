package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.Actions;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;

import javax.jcr.Session;

/**
 * Class containing logic for setting the actions for a given project
 */
final class ActionFlagsSetter {

    private final Actions allowedActions;
    private Session userSession;

    ActionFlagsSetter(final Actions allowedActions, final Session userSession) {
        this.allowedActions = allowedActions;
        this.userSession = userSession;
    }

    /**
     * Adds the available actions (and their preconditions) for a given {@link ProjectInfo}, its documents and its
     * channels based on its state, the user's permissions and workflow hints retrieved from the repository.
     *
     * @param projectInfo the information for which to determine the allowed actions
     */
    void setActionFlags(final ProjectInfo projectInfo, final boolean dependenciesExist) {

        // Project-level flags are set first, then every document, then every channel; each setter
        // gets the same dependenciesExist value and only the action set for its own item kind.
        final ProjectActionFlagSetter projectActionFlagSetter = new ProjectActionFlagSetter(allowedActions.getProjectActions());
        projectActionFlagSetter.setActions(projectInfo, dependenciesExist);

        // One document setter serves all documents of the project, so the workflow manager lookup
        // in its constructor runs once per project rather than once per document.
        final DocumentActionFlagSetter documentActionFlagSetter = new DocumentActionFlagSetter(projectInfo, dependenciesExist, allowedActions.getDocumentActions(), userSession);
        projectInfo.getDocuments().forEach(documentActionFlagSetter::setActions);

        final ChannelActionFlagSetter channelActionSetter = new ChannelActionFlagSetter(projectInfo, dependenciesExist, allowedActions.getChannelActions());
        projectInfo.getChannels().forEach(channelActionSetter::setActions);
    }
}
