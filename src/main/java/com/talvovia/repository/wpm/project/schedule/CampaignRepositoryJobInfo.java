package com.talvovia.repository.wpm.project.schedule;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.repository.scheduling.RepositoryJobInfo;

/**
 * A scheduled start or stop of a project's campaign. The job is kept at the child of the project
 * node named after the action, so that a project has at most one job per action.
 */
public class CampaignRepositoryJobInfo extends RepositoryJobInfo {

    public static final String GROUP = "wpm-campaigns";
    static final String PROJECT_ID = "projectId";
    static final String ACTION = "action";
    static final String USER_ID = "userId";

    /**
     * The identifier of the project node, not the project id.
     */
    private final String projectNodeIdentifier;

    public CampaignRepositoryJobInfo(final String projectNodeIdentifier, final String projectId, final String action, final String userId) {
        // The action is passed as the job name, so the job node in createNode is named after it,
        // e.g. "startCampaign".
        super(action, GROUP, CampaignRepositoryJob.class);
        this.projectNodeIdentifier = projectNodeIdentifier;
        setAttribute(PROJECT_ID, projectId);
        setAttribute(ACTION, action);
        setAttribute(USER_ID, userId);
    }

    @Override
    public Node createNode(final Session session) throws RepositoryException {
        // The project node is looked up by identifier, so it is found even if it has moved; a
        // project node that no longer exists makes the lookup throw.
        return session.getNodeByIdentifier(projectNodeIdentifier).addNode(getName(), "hippowpm:campaignjob");
    }
}
