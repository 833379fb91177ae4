// Stand-in for the host's trigger that runs a repository job once at a date.
package org.talvovia.repository.scheduling;

import java.util.Date;

public class RepositoryJobSimpleTrigger extends RepositoryJobTrigger {

    private final Date startTime;

    public RepositoryJobSimpleTrigger(final String name, final Date startTime) {
        super(name);
        this.startTime = startTime;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }
}
