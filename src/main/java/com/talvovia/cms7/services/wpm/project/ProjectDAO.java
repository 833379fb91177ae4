package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Loads and saves projects.
 */
public interface ProjectDAO {

    /**
     * Return the project identified by projectNodeId.
     *
     * @param projectNodeId id of the project node
     * @param session a Session to work with
     * @return the project, or throws WpmIllegalStateException if the project does not exist or does not have the
     * required properties
     */
    Project getById(String projectNodeId, Session session) throws RepositoryException, WpmIllegalStateException;

    /**
     * Return the project identified by businessKey.
     *
     * @param businessKey business key of the project node
     * @param session a Session to work with
     * @return the project, or throws WpmIllegalStateException if the project does not exist or does not have the
     * required properties
     */
    Project getByBusinessKey(String businessKey, Session session) throws RepositoryException, WpmIllegalStateException;

    /**
     * Persist a project. A new node is added below the 'projects' node. Properties of the node are initialized
     * according to the properties of the project.
     *
     * @param project Project to create
     * @param session a Session to work with
     * @return the name of the new node
     * @throws WpmIllegalStateException when properties are set in a way that violates the data consistency of the project
     */
    String create(Project project, Session session) throws RepositoryException, WpmIllegalStateException;

    /**
     * Persist the editable (descriptive) properties of the project. These properties may be changed by the contributor.
     *
     * @param project Project to update
     * @param session a Session to work with
     * @return the path of the node  that has been updated
     */
    String updateFields(Project project, Session session) throws RepositoryException, WpmIllegalStateException;

    /**
     * Persist the state of the project. Properties that are not editable by a contributor are persisted as well.
     *
     * @param project Project to update
     * @param session a Session to work with
     * @return the path of the node that has been updated
     */
    String update(Project project, Session session) throws RepositoryException;

    /**
     * Delete a Project node.
     *
     * @param project project to delete
     * @param session a Session to work with
     */
    void delete(Project project, Session session) throws RepositoryException;

    /**
     * Generates a business key from the project, sets it on the project and writes it to the
     * project's node. The node is looked up by the project's id, so it must already exist.
     */
    void updateBusinessKey(Project project, Session session) throws RepositoryException;
}
