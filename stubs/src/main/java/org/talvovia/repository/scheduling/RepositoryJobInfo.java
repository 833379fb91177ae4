// Stand-in for the host's description of a repository job: name, group, job class and attributes; the node the
// scheduler stores it at can be chosen by a subclass.
package org.talvovia.repository.scheduling;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class RepositoryJobInfo {

    public static final String JOBS = "/hippo:configuration/hippo:modules/scheduler/jobs";

    private final String name;
    private final String group;
    private final Class<? extends RepositoryJob> jobClass;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public RepositoryJobInfo(final String name, final String group, final Class<? extends RepositoryJob> jobClass) {
        this.name = name;
        this.group = group;
        this.jobClass = jobClass;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public Class<? extends RepositoryJob> getJobClass() {
        return jobClass;
    }

    public void setAttribute(final String name, final String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Creates the node the job is stored at: by default group/name below the scheduler's jobs.
     */
    public Node createNode(final Session session) throws RepositoryException {
        Node parent = session.getRootNode();
        for (String segment : (JOBS + "/" + group).substring(1).split("/")) {
            parent = parent.hasNode(segment) ? parent.getNode(segment) : parent.addNode(segment);
        }
        return parent.addNode(name);
    }
}
