// Stand-in for the host's context of a running repository job: its attributes and a session to work with.
package org.talvovia.repository.scheduling;

import java.util.Map;

import javax.jcr.Session;

public class RepositoryJobExecutionContext {

    private final Session session;
    private final Map<String, String> attributes;

    public RepositoryJobExecutionContext(final Session session, final Map<String, String> attributes) {
        this.session = session;
        this.attributes = attributes;
    }

    /**
     * A system session for the job; the scheduler logs it out when the job ends.
     */
    public Session getSession() {
        return session;
    }

    public String getAttribute(final String name) {
        return attributes.get(name);
    }
}
