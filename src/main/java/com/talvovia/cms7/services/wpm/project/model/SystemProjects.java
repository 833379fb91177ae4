package com.talvovia.cms7.services.wpm.project.model;

import java.util.Calendar;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

/**
 * The projects that exist without being created: "master", the live content itself, always running.
 */
public final class SystemProjects {

    public static final String MASTER_ID = "master";

    private SystemProjects() {
    }

    /**
     * A new instance each time, so callers may change it.
     */
    public static Project getMaster() {
        // Each call builds a fresh instance, so one caller's changes never reach another.
        final Project master = new Project();
        master.setId(MASTER_ID);
        master.setState(ProjectState.RUNNING);
        // Epoch zero stands for "since always", so master counts as running from before any real
        // start date.
        final Calendar always = Calendar.getInstance();
        always.setTimeInMillis(0L);
        master.setStartRunningFrom(always);
        return master;
    }

    public static boolean isMaster(final Project project) {
        // Null is never master. The match is on the id alone.
        return project != null && MASTER_ID.equals(project.getId());
    }
}
