/*
 * Gives every project node under hippowpm:projects that lacks hippowpm:businessKey a key built
 * from its node name, then saves once if any node was touched. The return value reports whether
 * anything was written, and since touched nodes now carry the property, a later run finds none and
 * returns false.
 */
package com.talvovia.repository.wpm.project.migrator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cm.engine.migrator.ConfigurationMigrator;
import org.talvovia.cm.engine.migrator.PostMigrator;
import org.talvovia.cm.model.ConfigurationModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes sure existing projects get a business key.
 */
@PostMigrator
public class ProjectBusinessKeyMigrator implements ConfigurationMigrator {

    private static final Logger log = LoggerFactory.getLogger(ProjectBusinessKeyMigrator.class);

    @Override
    public boolean migrate(final Session session, final ConfigurationModel configurationModel,
                           final boolean autoExportRunning) throws RepositoryException {

        // Get all projects that don't have a business key yet.
        final String statement = "/jcr:root/hippowpm:hippowpm/hippowpm:projects/*[not(@hippowpm:businessKey)]";

        QueryResult queryResult = session.getWorkspace().getQueryManager().createQuery(statement, Query.XPATH)
                .execute();
        boolean changes = false;

        // The query already leaves out projects that have a key, so each node seen here needs one
        // and marks the run as changed.
        for (final Node projectNode : new NodeIterable(queryResult.getNodes())) {
            changes = true;

            // The business key is the project node name followed by ":000001".
            final String businessKey = String.format("%s:000001", projectNode.getName());
            // For a project node named alpha, this logs and then stores alpha:000001.
            log.info("Add property businessKey with value '{}' to '{}'.", businessKey, projectNode.getPath());
            projectNode.setProperty("hippowpm:businessKey", businessKey);
        }

        // Save all changes (if any).
        if (changes) {
            // One save commits every key set in the loop together.
            session.save();
        }

        return changes;
    }
}
