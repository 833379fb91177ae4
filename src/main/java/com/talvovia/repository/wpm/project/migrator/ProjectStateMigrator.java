/*
 * A pre-migration step that runs only when /hippowpm:hippowpm exists and its hippowpm:versioninfo
 * child is absent or holds a hippowpm:version below 120. When it runs, it moves COMPLETED projects
 * to MERGED and IN_REVIEW projects to UNAPPROVED. For each IN_REVIEW project it removes hst:locked
 * from the HST configurations whose hst:branchid matches the project's node name. It also writes a
 * tree hash onto branch workspaces and their master workspaces that lack one. All three passes
 * only change the session, and runMigrator commits them with one save at the end and reports true.
 */
package com.talvovia.repository.wpm.project.migrator;

import com.talvovia.cms7.services.hst.WorkspaceHasher;
import com.talvovia.cms7.services.wpm.hst.WorkspaceHasherImpl;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cm.engine.migrator.ConfigurationMigrator;
import org.talvovia.cm.engine.migrator.PreMigrator;
import org.talvovia.cm.model.ConfigurationModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Migrator that runs when the hippowpm:versioninfo/hippowpm:version is missing or older than
 * {@link #RUN_FOR_VERSION_OLDER_THAN}.</p>
 *
 * <p>It migrates the project state COMPLETED to MERGED, resets projects in state IN_REVIEW to UNAPPROVED while
 * removing the lock of their HST configuration branches, and sets the missing workspace hashes on the HST
 * configuration branches and their master configurations.</p>
 */
@PreMigrator
public class ProjectStateMigrator implements ConfigurationMigrator {

    private static final Logger log = LoggerFactory.getLogger(ProjectStateMigrator.class);
    private static final long RUN_FOR_VERSION_OLDER_THAN = 120L;

    @Override
    public boolean migrate(final Session session, final ConfigurationModel configurationModel,
                           final boolean autoExportRunning) throws RepositoryException {
        try {
            // Without this root node there is no project data to rewrite, so the step reports no
            // change.
            if (!session.nodeExists("/hippowpm:hippowpm")) {
                return false;
            }
        } catch (RepositoryException e) {
            // the hippowpm namespace may not be registered yet
            log.debug("the hippowpm namespace has not been loaded before, no need to run ProjectStateMigrator");
            return false;
        }

        final Node wpmRoot = session.getNode("/hippowpm:hippowpm");
        if (!wpmRoot.hasNode("hippowpm:versioninfo")) {
            return runMigrator(session);
        }
        final Node projectsVersionInfo = wpmRoot.getNode("hippowpm:versioninfo");
        // A versioninfo node without the property reads as 0 and so runs like a missing node; for
        // example, version 119 runs the migrator, while 120 or higher does not.
        long version = JcrUtils.getLongProperty(projectsVersionInfo, "hippowpm:version", 0L);
        if (version < RUN_FOR_VERSION_OLDER_THAN) {
            return runMigrator(session);
        }

        return false;
    }

    private boolean runMigrator(final Session session) throws RepositoryException {

        // None of the passes saves on its own, so an exception in any later pass escapes before
        // session.save and the earlier edits stay unsaved.
        resetCompletedToMerged(session);
        resetInReviewToApproved(session);
        setAllRequiredWorkspaceHashes(session);
        session.save();
        return true;
    }

    private void resetInReviewToApproved(final Session session) throws RepositoryException {
        // reset projects in state IN_REVIEW to UNAPPROVED and unlock the HST configurations of their branches
        final String xpath = "/jcr:root/hippowpm:hippowpm/hippowpm:projects/*[@hippowpm:state = '"+ProjectState.IN_REVIEW.name()+"']";
        final QueryResult queryResult = session.getWorkspace().getQueryManager().createQuery(
                xpath, Query.XPATH).execute();
        for (final Node projectNode : new NodeIterable(queryResult.getNodes())) {
            log.warn("Resetting state IN_REVIEW to UNAPPROVED for project '{}' because state IN_REVIEW is not allowed during an upgrade.", projectNode.getPath());
            projectNode.setProperty("hippowpm:state", ProjectState.UNAPPROVED.name());
            // The project's node name is used as the branch id that is matched against
            // hst:branchid.
            unlockHstConfigurationsForProject(session, projectNode.getName());
        }
    }

    private void unlockHstConfigurationsForProject(final Session session, final String branchId) throws RepositoryException {
        // single quotes are doubled to keep the branch id inside the XPath string literal
        final String xpath = "//element(*,hst:configuration)[@hst:branchid='"+branchId.replace("'", "''")+"']";
        // For example, a branch id a'b is written into the query as a''b.
        final QueryResult queryResult = session.getWorkspace().getQueryManager().createQuery(
                xpath, Query.XPATH).execute();
        for (final Node configurationNode : new NodeIterable(queryResult.getNodes())) {
            log.info("Removing hst:locked property for a branch since during an upgrade the hst configuration of a branch is not allowed to be locked due to a project in state IN_REVIEW");
            // Only configurations that actually have hst:locked are changed; the others the query
            // returns are left as they are.
            final Property locked = JcrUtils.getPropertyIfExists(configurationNode, "hst:locked");
            if (locked != null) {
                locked.remove();
            }
        }
    }

    private void resetCompletedToMerged(final Session session) throws RepositoryException {
        // The state is matched as a literal string, so projects in any other state are untouched,
        // and a second run finds nothing to change.
        final String xpath = "/jcr:root/hippowpm:hippowpm/hippowpm:projects/*[@hippowpm:state = 'COMPLETED']";
        final QueryResult queryResult = session.getWorkspace().getQueryManager().createQuery(
                xpath, Query.XPATH).execute();
        for (final Node projectNode : new NodeIterable(queryResult.getNodes())) {
            log.info("Migrating state COMPLETED to MERGED for project '{}' because state COMPLETED no longer used.", projectNode.getPath());
            projectNode.setProperty("hippowpm:state", ProjectState.MERGED.name());
        }
    }

    private void setAllRequiredWorkspaceHashes(final Session session) throws RepositoryException {
        // we want to set the workspace hash on all hst:branch configurations and their respecting parents

        final String findAllBranches = "//element(*,hst:branch)";
        // hst:branch is matched as a node type, so the query can return nodes that are not
        // hst:configuration; the loop filters those out.
        QueryResult queryResult = session.getWorkspace().getQueryManager().createQuery(
                findAllBranches, Query.XPATH).execute();

        final WorkspaceHasher workspaceHasher = new WorkspaceHasherImpl();

        for (final Node hstConfigurationBranch : new NodeIterable(queryResult.getNodes())) {
            if (!hstConfigurationBranch.isNodeType("hst:configuration")) {
                log.warn("Unexpected node '{}' with mixin 'hst:branch' since 'hst:configuration' node expected. Skipping",
                        hstConfigurationBranch.getPath());
                continue;
            }

            // Configurations whose name ends in preview, such as site-preview, are skipped; only
            // the others get hashes.
            if (hstConfigurationBranch.getName().endsWith("preview")) {
                continue;
            }

            if (hstConfigurationBranch.hasNode("hst:workspace")) {
                final Node liveBranchWorkspace = hstConfigurationBranch.getNode("hst:workspace");
                setWorkspaceHashIfMissing(liveBranchWorkspace, workspaceHasher);
            }

            // Every remaining branch must carry hst:branchof, because getProperty throws when it
            // is absent, which aborts the whole migration before the save.
            final String brandOf = hstConfigurationBranch.getProperty("hst:branchof").getString();

            // the master workspace is looked up as a sibling of the branch: <parent>/<branchOf>/hst:workspace
            if (hstConfigurationBranch.getParent().hasNode(brandOf+"/hst:workspace")) {
                // For example, a branch named site-b1 with hst:branchof set to site resolves to
                // its sibling site/hst:workspace.
                final Node liveMasterWorkspace = hstConfigurationBranch.getParent().getNode(brandOf+"/hst:workspace");
                // Several branches of one master reach the same workspace; once the first visit
                // sets the hash in this session, later visits see the property and return early,
                // so the master is hashed only once.
                setWorkspaceHashIfMissing(liveMasterWorkspace, workspaceHasher);
            }

        }
    }

    private void setWorkspaceHashIfMissing(final Node workspace, final WorkspaceHasher workspaceHasher) throws RepositoryException {
        if (workspace.hasProperty("dxphst:treehash")) {
            // it already has a dxphst:treehash
            return;
        }

        // The hash is computed before this method adds the mixin or the property to the workspace.
        final String hash = workspaceHasher.hash(workspace, false, false);
        // The mixin is added only when the workspace does not already carry it, and always before
        // the tree hash is written.
        if (!workspace.isNodeType("dxphst:mergeable")) {
            workspace.addMixin("dxphst:mergeable");
        }
        workspace.setProperty("dxphst:treehash", hash);
        log.info("Set hash '{}' on workspace configuration '{}'", hash, workspace.getPath());

    }

}
