/*
 * Describes a named job for fixed-delay scheduling: JobScheduler starts it initialJobDelayMillis
 * after startJobs and then waits jobDelayMillis after each run finishes before starting the next.
 */
package com.talvovia.cms7.targeting.storage;

import java.util.StringJoiner;

public class FixedDelayJob {
    private final String name;
    private final Runnable job;
    private final long initialJobDelayMillis;
    /**
     * The delay runs from the end of one run to the start of the next, so a 5 s run with 60000 ms
     * here restarts 65 s after it began.
     */
    private final long jobDelayMillis;

    public FixedDelayJob(String name, Runnable job, long initialJobDelayMillis, long jobDelayMillis) {
        this.name = name;
        this.job = job;
        this.initialJobDelayMillis = initialJobDelayMillis;
        this.jobDelayMillis = jobDelayMillis;
    }

    public Runnable getJob() {
        return job;
    }

    public long getInitialJobDelayMillis() {
        return initialJobDelayMillis;
    }

    public long getJobDelayMillis() {
        return jobDelayMillis;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", FixedDelayJob.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("initialJobDelayMillis=" + initialJobDelayMillis)
                .add("jobDelayMillis=" + jobDelayMillis)
                .toString();
    }
}
