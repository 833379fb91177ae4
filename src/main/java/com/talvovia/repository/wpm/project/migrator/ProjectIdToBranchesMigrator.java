/*
 * Converts every handle carrying the hippowpm:projectitem mixin to the branch model. The project
 * id moves from hippowpm:projectid into a one-element hippo:branches array, the draft variant is
 * removed, and the unpublished variant is tagged with the id and the project's name from
 * ProjectService. A handle without an unpublished variant is rolled back and skipped. All edits
 * stay pending in the session until saveIfChanged commits them in a single save, and the return
 * value tells whether anything was pending.
 */
package com.talvovia.repository.wpm.project.migrator;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.hippoecm.repository.util.WorkflowUtils;
import org.talvovia.cm.engine.migrator.ConfigurationMigrator;
import org.talvovia.cm.engine.migrator.MigrationException;
import org.talvovia.cm.engine.migrator.PostMigrator;
import org.talvovia.cm.model.ConfigurationModel;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts handle nodes with the hippowpm:projectitem mixin to the hippo:versionInfo mixin with a hippo:branches
 * property.
 *
 * The draft variant is removed, and the unpublished variant gets the hippo:branchInfo mixin with the hippo:branchId
 * and hippo:branchName properties.
 */
@PostMigrator
public class ProjectIdToBranchesMigrator implements ConfigurationMigrator {

    private static final Logger log = LoggerFactory.getLogger(ProjectIdToBranchesMigrator.class);

    private static final String HIPPOWPM_PROPERTY_PROJECTID = "hippowpm:projectid";
    private static final String HIPPOWPM_MIXIN_PROJECTITEM = "hippowpm:projectitem";

    @Override
    public boolean migrate(final Session session, final ConfigurationModel configurationModel,
                           final boolean autoExportRunning) throws RepositoryException {
        NodeIterator nodes = getHandleNodesToMigrate(session);

        // JCR allows getSize to return -1 when the repository cannot tell the count in advance, so
        // this number may not be exact.
        log.debug("Migrating {} handle nodes", nodes.getSize());

        int migrateCount = 0;
        for (Node handle : new NodeIterable(nodes)) {
            // Only handles that got as far as the unpublished variant count here; a skipped handle
            // adds 0.
            migrateCount += migrateNode(handle) ? 1 : 0;
        }

        log.debug("Migrated {} handle nodes", migrateCount);

        // Success is judged by pending changes, not by migrateCount: if every handle was skipped
        // and refreshed, nothing is pending, no save happens and false is returned.
        return saveIfChanged(session);
    }

    private NodeIterator getHandleNodesToMigrate(final Session session) throws RepositoryException {
        // The XPath type test matches nodes anywhere in the workspace that carry the mixin,
        // whatever their primary type.
        String statement = "//element(*," + HIPPOWPM_MIXIN_PROJECTITEM + ")";
        log.debug("Query statement to to get handle nodes = {}", statement);

        final Query query = session.getWorkspace().getQueryManager().createQuery(statement, Query.XPATH);
        return query.execute().getNodes();
    }

    private boolean migrateNode(final Node handle) throws RepositoryException {
        // The id is read before the property is removed below, because it is still needed for
        // hippo:branches and the branch id.
        String projectId = JcrUtils.getStringProperty(handle, HIPPOWPM_PROPERTY_PROJECTID, null);

        handle.getProperty(HIPPOWPM_PROPERTY_PROJECTID).remove();
        handle.removeMixin(HIPPOWPM_MIXIN_PROJECTITEM);
        handle.addMixin("hippo:versionInfo");
        // For example, a projectid of p1 becomes hippo:branches with the single value p1.
        handle.setProperty("hippo:branches", new String[]{ projectId });

        Node draft = WorkflowUtils.getDocumentVariantNode(handle, WorkflowUtils.Variant.DRAFT).orElse(null);
        if (draft != null) {
            // A handle later skipped for a missing unpublished variant gets its draft back.
            draft.remove();
        }

        Node unpublished = WorkflowUtils.getDocumentVariantNode(handle, WorkflowUtils.Variant.UNPUBLISHED).orElse(null);

        if (unpublished == null) {
            log.warn("Handle {} is part of project {} but the unpublished variant is missing," +
                            " skipping migration for this node", handle.getPath(), projectId);
            // The edits to this handle above are discarded, so it stays as it was.
            handle.refresh(false);
            return false;
        }

        // The variant is checked out first so the mixin and properties can be added even if it is
        // under version control.
        JcrUtils.ensureIsCheckedOut(unpublished);

        unpublished.addMixin("hippo:branchInfo");
        unpublished.setProperty("hippo:branchId", projectId);

        // Get the branch name from the project service
        ProjectService projectService = HippoServiceRegistry.getService(ProjectService.class);
        // The project is looked up by the same id; a missing project gives an empty branch name
        // and does not stop the handle from being migrated.
        String projectName = projectService.getProject(projectId)
                .map(Project::getName)
                .orElseGet(() -> {
                    log.warn("Project with id {} cannot be found, using empty string as name instead", projectId);
                    return "";
                });
        unpublished.setProperty("hippo:branchName", projectName);

        return true;
    }

    private boolean saveIfChanged(final Session session) throws RepositoryException {
        boolean pendingChanges = session.hasPendingChanges();
        if (pendingChanges) {
            log.debug("Saving the changes");
            try {
                session.save();
            } catch (RepositoryException e) {
                // Any save failure is rethrown as a MigrationException that carries only the
                // original message.
                throw new MigrationException(e.getMessage());
            }
        }
        return pendingChanges;
    }

}
