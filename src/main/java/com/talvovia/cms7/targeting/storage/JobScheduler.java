/*
 * Collects cron and fixed-delay jobs and starts them on one Spring TaskScheduler, keeping each
 * returned future so all of them can be cancelled together. Jobs come from the constructor or
 * addJob, and startJobs schedules only those present when it runs. stopJobs cancels with
 * interruption but leaves the futures in the list.
 */
package com.talvovia.cms7.targeting.storage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ScheduledFuture;

import org.hippoecm.hst.core.container.ComponentManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public class JobScheduler {

    private static final Logger log = LoggerFactory.getLogger(JobScheduler.class);

    private final TaskScheduler taskScheduler;
    private final Collection<CronJob> cronJobs;
    private final Collection<FixedDelayJob> fixedDelayJobs;

    /**
     * Filled by startJobs; calling startJobs a second time schedules every job again and appends
     * the new futures.
     */
    private final Collection<ScheduledFuture<?>> scheduledFutures;

    public static JobScheduler lookup(ComponentManager componentManager) {
        return componentManager.getComponent(JobScheduler.class, "com.talvovia.cms7.targeting");
    }

    public JobScheduler(final TaskScheduler taskScheduler, final Collection<CronJob> cronJobs, Collection<FixedDelayJob> fixedDelayJobs) {
        this.taskScheduler = taskScheduler;
        this.cronJobs = cronJobs;
        this.fixedDelayJobs = fixedDelayJobs;
        this.scheduledFutures = new ArrayList<>();
    }

    public void addJob(final CronJob cronJob) {
        // Adds straight to the collection given to the constructor, so that collection must accept
        // add.
        cronJobs.add(cronJob);
    }

    public void addJob(final FixedDelayJob fixedDelayJob) {
        fixedDelayJobs.add(fixedDelayJob);
    }

    public void startJobs() {
        fixedDelayJobs.forEach(job -> scheduledFutures.add(schedule(job)));
        cronJobs.forEach(job -> scheduledFutures.add(schedule(job)));
    }

    public void stopJobs() {
        scheduledFutures.forEach(scheduledFuture -> scheduledFuture.cancel(true));
    }

    private ScheduledFuture<?> schedule(CronJob cronJob) {
        log.debug("Scheduling job {}", cronJob);
        return taskScheduler.schedule(cronJob.getJob(), cronJob.getTrigger());
    }

    private ScheduledFuture<?> schedule(FixedDelayJob fixedDelayJob) {
        log.debug("Scheduling job {}", fixedDelayJob);

        // The start time is fixed when the job is scheduled: an initial delay of 30000 ms starts
        // the job 30 s after startJobs.
        final Instant startDate = Instant.now().plusMillis(fixedDelayJob.getInitialJobDelayMillis());
        final Duration delay = Duration.ofMillis(fixedDelayJob.getJobDelayMillis());

        return taskScheduler.scheduleWithFixedDelay(fixedDelayJob.getJob(), startDate, delay);
    }
}
