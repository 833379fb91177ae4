// Stand-in for the host's exception of a failed migration.
package org.talvovia.cm.engine.migrator;

import javax.jcr.RepositoryException;

public class MigrationException extends RepositoryException {

    public MigrationException(final String message) {
        super(message);
    }
}
