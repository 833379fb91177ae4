/*
 * Static helpers that map projects to and from their JCR nodes below PROJECTS_PATH, where each
 * project node's name is its id. loadProject copies the node's properties into a Project, while
 * setDescriptiveProperties and setProperties write two different subsets back. checkModification
 * guards against stale copies, and setModified stamps the user and time it compares. Campaign
 * dates are read both from the project node and from the scheduler's job children. The writers
 * only set properties on the session, and saving is left to the caller.
 */
package com.talvovia.repository.wpm.project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.model.Action;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;

/**
 * Reads and writes projects as hippowpm:project nodes below /hippowpm:hippowpm/hippowpm:projects.
 */
public final class ProjectJcrUtils {

    /**
     * Absolute path resolved from the session root; getProjectsRoot throws PathNotFoundException
     * when it is missing.
     */
    public static final String PROJECTS_PATH = "/hippowpm:hippowpm/hippowpm:projects";

    static final String NAME = "hippowpm:name";
    static final String DESCRIPTION = "hippowpm:description";
    static final String STATE = "hippowpm:state";
    static final String BUSINESS_KEY = "hippowpm:businessKey";
    static final String EXTERNAL_ID = "hippowpm:externalId";
    static final String LAST_MODIFIED_BY = "hippowpm:lastModifiedBy";
    static final String LAST_MODIFIED_AT = "hippowpm:lastModifiedAt";
    static final String REINTEGRATION_RESULT = "hippowpm:reintegrationResult";
    static final String UPDATE_RESULT = "hippowpm:updateResult";
    static final String START_RUNNING_FROM = "hippowpm:startRunningFrom";
    static final String STOP_RUNNING_AFTER = "hippowpm:stopRunningAfter";

    /**
     * The scheduler keeps a campaign job at the child of the project node named after the action,
     * with its fire time in this property.
     */
    static final String NEXT_FIRE_TIME = "hipposched:nextFireTime";

    private ProjectJcrUtils() {
    }

    public static Node getProjectsRoot(final Session session) throws RepositoryException {
        return session.getNode(PROJECTS_PATH);
    }

    /**
     * @throws javax.jcr.PathNotFoundException when there is no such project
     */
    public static Node getProjectNode(final String projectId, final Session session) throws RepositoryException {
        // The project id is used directly as the name of a child of the projects root.
        return getProjectsRoot(session).getNode(projectId);
    }

    public static List<Node> getProjectNodes(final Session session) throws RepositoryException {
        final List<Node> projectNodes = new ArrayList<>();
        for (Node node : new NodeIterable(getProjectsRoot(session).getNodes())) {
            // Other children of the projects root are skipped, and the list follows the
            // repository's child order.
            if (node.isNodeType("hippowpm:project")) {
                projectNodes.add(node);
            }
        }
        return projectNodes;
    }

    public static String getBusinessKey(final Node projectNode) throws RepositoryException {
        // Null when the project has no business key.
        return JcrUtils.getStringProperty(projectNode, BUSINESS_KEY, null);
    }

    public static void setBusinessKey(final String businessKey, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(BUSINESS_KEY, businessKey);
    }

    /**
     * @throws ProjectException when the node holds no valid project state
     */
    public static Project loadProject(final Node projectNode) throws RepositoryException {
        final Project project = new Project();
        // The id comes from the node name, not from a stored property.
        project.setId(projectNode.getName());
        project.setName(JcrUtils.getStringProperty(projectNode, NAME, null));
        project.setDescription(JcrUtils.getStringProperty(projectNode, DESCRIPTION, null));
        project.setBusinessKey(getBusinessKey(projectNode));
        project.setExternalId(JcrUtils.getStringProperty(projectNode, EXTERNAL_ID, null));
        project.setLastModifiedBy(JcrUtils.getStringProperty(projectNode, LAST_MODIFIED_BY, null));
        // Dates missing on the node stay null in the project.
        project.setLastModifiedAt(JcrUtils.getDateProperty(projectNode, LAST_MODIFIED_AT, null));
        project.setJsonReintegrationResult(JcrUtils.getStringProperty(projectNode, REINTEGRATION_RESULT, null));
        project.setJsonUpdateResult(JcrUtils.getStringProperty(projectNode, UPDATE_RESULT, null));
        project.setStartRunningFrom(JcrUtils.getDateProperty(projectNode, START_RUNNING_FROM, null));
        project.setStopRunningAfter(JcrUtils.getDateProperty(projectNode, STOP_RUNNING_AFTER, null));
        final String state = JcrUtils.getStringProperty(projectNode, STATE, null);
        try {
            // A missing state makes valueOf throw NullPointerException, and an unknown name makes
            // it throw IllegalArgumentException. Both become a ProjectException with
            // INTERNAL_SERVER_ERROR that names the project and the bad value.
            project.setState(ProjectState.valueOf(state));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ProjectException(project.getId(), ErrorCode.INTERNAL_SERVER_ERROR,
                    String.format("Project '%s' has an invalid state '%s'", project.getId(), state), e);
        }
        return project;
    }

    public static void setModified(final String userId, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(LAST_MODIFIED_BY, userId);
        // Stamps the current server time, which checkModification later compares against.
        projectNode.setProperty(LAST_MODIFIED_AT, Calendar.getInstance());
    }

    /**
     * Refuses changes made on a copy older than the stored project: the copy's modification date,
     * when it has one, must be the stored one.
     */
    public static void checkModification(final Project project, final Node projectNode) throws RepositoryException, WpmIllegalStateException {
        final Calendar stored = JcrUtils.getDateProperty(projectNode, LAST_MODIFIED_AT, null);
        // The check is skipped when either side has no date. For example, a copy holding 1000 ms
        // against a node now holding 2000 ms is refused with ACTION_NOT_ALLOWED, naming the last
        // modifier.
        if (project.getLastModifiedAt() != null && stored != null
                && project.getLastModifiedAt().getTimeInMillis() != stored.getTimeInMillis()) {
            throw new WpmIllegalStateException(String.format("Project '%s' has been changed by '%s' in the meantime",
                    project.getId(), JcrUtils.getStringProperty(projectNode, LAST_MODIFIED_BY, null)), ErrorCode.ACTION_NOT_ALLOWED);
        }
    }

    /**
     * Writes what an editor can change: name, description and the campaign dates.
     * @return the project id
     */
    public static String setDescriptiveProperties(final Project project, final Node projectNode) throws RepositoryException {
        // Leaves state, external id and results alone, so an editor's copy cannot overwrite the
        // life-cycle fields.
        projectNode.setProperty(NAME, project.getName());
        projectNode.setProperty(DESCRIPTION, project.getDescription());
        setCampaignDates(project, projectNode);
        return projectNode.getName();
    }

    /**
     * Writes what the project's life cycle changes: state, the external process, the last merge and
     * update results and the campaign dates.
     * @return the project id
     */
    public static String setProperties(final Project project, final Node projectNode) throws RepositoryException {
        // A null value, such as a null state, removes the property, as JCR setProperty does with
        // null.
        projectNode.setProperty(STATE, project.getState() == null ? null : project.getState().name());
        projectNode.setProperty(EXTERNAL_ID, project.getExternalId());
        projectNode.setProperty(REINTEGRATION_RESULT, project.getJsonReintegrationResult());
        projectNode.setProperty(UPDATE_RESULT, project.getJsonUpdateResult());
        setCampaignDates(project, projectNode);
        return projectNode.getName();
    }

    /**
     * Shared by both writers; a null date removes the stored one.
     */
    private static void setCampaignDates(final Project project, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(START_RUNNING_FROM, project.getStartRunningFrom());
        projectNode.setProperty(STOP_RUNNING_AFTER, project.getStopRunningAfter());
    }

    public static Calendar getScheduledStartRunningFrom(final Node projectNode) throws RepositoryException {
        return getScheduledDate(projectNode, Action.startCampaign);
    }

    public static Calendar getScheduledStopRunningAfter(final Node projectNode) throws RepositoryException {
        return getScheduledDate(projectNode, Action.stopCampaign);
    }

    private static Calendar getScheduledDate(final Node projectNode, final Action action) throws RepositoryException {
        // The job child is named after the action, for example startCampaign. The result is null
        // when there is no job or no fire time.
        final Node job = JcrUtils.getNodeIfExists(projectNode, action.name());
        return job == null ? null : JcrUtils.getDateProperty(job, NEXT_FIRE_TIME, null);
    }

    /**
     * The document handles that have a branch for one of the projects.
     */
    public static List<Node> getDocuments(final Set<String> projectIds, final Session session) throws RepositoryException {
        final List<Node> documents = new ArrayList<>();
        for (String projectId : projectIds) {
            // Runs one JCR-SQL2 query per project id, with the id bound as a variable rather than
            // written into the statement text; an empty set gives an empty list.
            final Query query = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [hippo:handle] WHERE [hippo:branches] = $projectId", Query.JCR_SQL2);
            query.bindValue("projectId", session.getValueFactory().createValue(projectId));
            for (Node handle : new NodeIterable(query.execute().getNodes())) {
                // A handle with branches for several of the projects is listed once, as judged by
                // Node.equals. The order follows the project set, then the query results.
                if (!documents.contains(handle)) {
                    documents.add(handle);
                }
            }
        }
        return documents;
    }

    /**
     * The nodes with the identifiers that exist, can be read and are of the node type.
     */
    public static Node[] getNodes(final Set<String> identifiers, final String nodeType, final Session session) {
        final List<Node> nodes = new ArrayList<>();
        for (String identifier : identifiers) {
            try {
                // ItemNotFoundException and AccessDeniedException are RepositoryExceptions, so a
                // missing or unreadable identifier is skipped below. The result order follows the
                // set's iteration order.
                final Node node = session.getNodeByIdentifier(identifier);
                if (node.isNodeType(nodeType)) {
                    nodes.add(node);
                }
            } catch (RepositoryException e) {
                // the item is gone or cannot be read: nothing to report for it
            }
        }
        return nodes.toArray(new Node[0]);
    }
}
