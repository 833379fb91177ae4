/*
 * Stores projects as repository nodes through ProjectJcrUtils. A project node's name doubles as
 * the project id, and the business key is kept as a node property. Node names and business keys
 * come from generators injected by setter, which must be set before create or updateBusinessKey is
 * called. Loading failures become WpmIllegalStateException carrying an ErrorCode. None of the
 * methods saves the session, so every change stays pending until the caller saves it.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.repository.wpm.project.ErrorCode;
import com.talvovia.repository.wpm.project.ProjectException;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Loads and saves projects.
 */
public final class ProjectDAOImpl implements ProjectDAO {

    private NodeNameGenerator nodeNameGenerator;
    private BusinessKeyGenerator businessKeyGenerator;

    public void setNodeNameGenerator(NodeNameGenerator nodeNameGenerator) {
        this.nodeNameGenerator = nodeNameGenerator;
    }

    public void setBusinessKeyGenerator(BusinessKeyGenerator businessKeyGenerator) {
        this.businessKeyGenerator = businessKeyGenerator;
    }

    @Override
    public Project getById(final String projectId, final Session session) throws WpmIllegalStateException, RepositoryException {
        try {
            // A missing node surfaces as PathNotFoundException and is turned into
            // PROJECT_NOT_FOUND.
            Node projectNode = ProjectJcrUtils.getProjectNode(projectId, session);
            return getProject(projectNode);
        } catch (PathNotFoundException e) {
            final String message = String.format("Project with id %s does not exist", projectId);
            throw new WpmIllegalStateException(message, ErrorCode.PROJECT_NOT_FOUND);
        }
    }

    @Override
    public Project getByBusinessKey(final String businessKey, final Session session) throws RepositoryException, WpmIllegalStateException {
        // Scans every project node and returns the first whose business key is equal. When none
        // matches, the loop ends and PROJECT_NOT_FOUND is thrown.
        for (Node projectNode : ProjectJcrUtils.getProjectNodes(session)) {
            if (businessKey.equals(ProjectJcrUtils.getBusinessKey(projectNode))) {
                return getProject(projectNode);
            }
        }
        final String message = String.format("Project with business key '%s' does not exist", businessKey);
        throw new WpmIllegalStateException(message, ErrorCode.PROJECT_NOT_FOUND);
    }

    @Override
    public String create(final Project project, final Session session) throws RepositoryException {
        // Order matters here. insertNode sets the project id, and updateBusinessKey then finds the
        // node by that id, so it cannot run before the insert.
        final Node projectNode = insertNode(project, session);
        ProjectJcrUtils.setModified(projectNode.getSession().getUserID(), projectNode);
        ProjectJcrUtils.setDescriptiveProperties(project, projectNode);
        updateBusinessKey(project, session);
        return ProjectJcrUtils.setProperties(project, projectNode);
    }

    @Override
    public String updateFields(final Project project, final Session session) throws RepositoryException, WpmIllegalStateException {
        final Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
        // The modification check runs before any property is written. If it throws, the node keeps
        // its current values.
        ProjectJcrUtils.checkModification(project, projectNode);
        ProjectJcrUtils.setModified(projectNode.getSession().getUserID(), projectNode);
        return ProjectJcrUtils.setDescriptiveProperties(project, projectNode);
    }

    @Override
    public String update(final Project project, final Session session) throws RepositoryException {
        // Unlike updateFields, this writes no modification check and no modified marker.
        final Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
        return ProjectJcrUtils.setProperties(project, projectNode);
    }

    @Override
    public void delete(Project project, Session session) throws RepositoryException {
        Node projectNode = ProjectJcrUtils.getProjectNode(project.getId(), session);
        // The removal is transient until the caller saves the session.
        projectNode.remove();
    }

    private Project getProject(final Node projectNode) throws RepositoryException, WpmIllegalStateException {
        try {
            return ProjectJcrUtils.loadProject(projectNode);
        } catch (ProjectException e) {
            // Keeps the message, cause and error code of the ProjectException.
            throw new WpmIllegalStateException(e.getMessage(), e.getCause(), e.getErrorCode());
        }
    }

    private Node insertNode(final Project project, final Session session) throws RepositoryException {
        final String nodeName = nodeNameGenerator.generate();
        // The id is set before each attempt. After a retry it holds the name of the node that was
        // actually added.
        project.setId(nodeName);
        try {
            Node projectsRoot = ProjectJcrUtils.getProjectsRoot(session);
            return projectsRoot.addNode(nodeName, "hippowpm:project");
        } catch (ItemExistsException e) {
            // name already taken, retry with a newly generated one
            return insertNode(project, session);
        }
    }

    @Override
    public void updateBusinessKey(final Project project, final Session session) throws RepositoryException {
        // The generator sees the project with its id and descriptive fields already set, whenever
        // it is called from create.
        project.setBusinessKey(businessKeyGenerator.generate(project));
        ProjectJcrUtils.setBusinessKey(project.getBusinessKey(), ProjectJcrUtils.getProjectNode(project.getId(), session));
    }

}
