// Stand-in for the host's repository job: work the scheduler runs at its trigger's time.
package org.talvovia.repository.scheduling;

public interface RepositoryJob {

    void execute(RepositoryJobExecutionContext context) throws Exception;
}
