// Stand-in for the host's trigger of a repository job.
package org.talvovia.repository.scheduling;

import java.util.Date;

public abstract class RepositoryJobTrigger {

    private final String name;

    protected RepositoryJobTrigger(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * When the job runs.
     */
    public abstract Date getStartTime();
}
