package com.talvovia.cms7.services.wpm.project.model;

import java.util.Calendar;

/**
 * A campaign period of a project: when it started or is scheduled to start running, and when it
 * stopped or is scheduled to stop.
 */
public class ProjectSchedule {

    /**
     * Either time may be null when it is not set. The Calendar objects are kept by reference, so
     * changing one after it is passed in changes this schedule too.
     */
    private Calendar startRunningFrom;
    private Calendar stopRunningAfter;
    private boolean current;

    /**
     * Leaves both times null and current false; the fields are then filled through the setters.
     */
    public ProjectSchedule() {
    }

    public ProjectSchedule(final Calendar startRunningFrom, final Calendar stopRunningAfter, final boolean current) {
        this.startRunningFrom = startRunningFrom;
        this.stopRunningAfter = stopRunningAfter;
        this.current = current;
    }

    public Calendar getStartRunningFrom() {
        return startRunningFrom;
    }

    public void setStartRunningFrom(final Calendar startRunningFrom) {
        this.startRunningFrom = startRunningFrom;
    }

    public Calendar getStopRunningAfter() {
        return stopRunningAfter;
    }

    public void setStopRunningAfter(final Calendar stopRunningAfter) {
        this.stopRunningAfter = stopRunningAfter;
    }

    /**
     * Whether this is the schedule still to come, rather than a past campaign.
     */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(final boolean current) {
        this.current = current;
    }
}
