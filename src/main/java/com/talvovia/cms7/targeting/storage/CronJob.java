/*
 * Pairs a named job with the Spring Trigger that decides when it runs; JobScheduler hands the job
 * and trigger to a TaskScheduler, and the name appears only in toString for logging.
 */
package com.talvovia.cms7.targeting.storage;

import java.util.StringJoiner;

import org.springframework.scheduling.Trigger;

public class CronJob {
    private final String name;
    private final Runnable job;
    private final Trigger trigger;

    public CronJob(String name, Runnable job, Trigger trigger) {
        this.name = name;
        this.job = job;
        this.trigger = trigger;
    }

    public Runnable getJob() {
        return job;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", CronJob.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("trigger=" + trigger)
                .toString();
    }
}
