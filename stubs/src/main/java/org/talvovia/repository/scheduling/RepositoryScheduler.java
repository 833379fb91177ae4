// Stand-in for the host's repository scheduler: jobs are stored as nodes and run at their trigger's time.
package org.talvovia.repository.scheduling;

import javax.jcr.RepositoryException;

public interface RepositoryScheduler {

    void scheduleJob(RepositoryJobInfo jobInfo, RepositoryJobTrigger trigger) throws RepositoryException;

    /**
     * Removes the job stored at the node with the identifier, so it does not run.
     */
    void deleteJob(String jobIdentifier) throws RepositoryException;
}
