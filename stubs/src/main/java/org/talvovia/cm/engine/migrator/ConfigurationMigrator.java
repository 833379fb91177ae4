// Stand-in for the host's configuration migrator: run before or after the configuration is applied at start-up.
package org.talvovia.cm.engine.migrator;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cm.model.ConfigurationModel;

public interface ConfigurationMigrator {

    /**
     * @return whether the migrator changed the repository
     */
    boolean migrate(Session session, ConfigurationModel configurationModel, boolean autoExportRunning) throws RepositoryException;
}
