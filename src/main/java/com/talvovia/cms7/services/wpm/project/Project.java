/*
 * Holds the details of one project as a mutable bean with plain getters and setters. The time
 * fields are stored as Calendar values. The deprecated accessors convert between epoch
 * milliseconds and those same Calendar fields, so both styles read and write shared state.
 * isRunnableAt combines the start and stop fields into a scheduling window, and toString prints
 * only a subset of the fields.
 */
package com.talvovia.cms7.services.wpm.project;

import java.util.Calendar;

/**
 * Represents a project returned by the {@code ProjectService}.
 */
public class Project {

    private String id;
    private String name;
    private ProjectState state;
    /**
     * Set separately from state and never derived from it here, so the two can disagree if only
     * one is updated.
     */
    private String localizedState;
    private String description;
    private String externalId;
    private String lastModifiedBy;
    /**
     * Backing field for both setLastModifiedAt and the deprecated millisecond accessors.
     */
    private Calendar lastModifiedAt;
    private String businessKey;
    private String jsonReintegrationResult;
    private String jsonUpdateResult;
    /**
     * Together with stopRunningAfter, this bounds the window checked by isRunnableAt.
     */
    private Calendar startRunningFrom;
    private Calendar stopRunningAfter;


    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public ProjectState getState() {
        return state;
    }

    public void setState(final ProjectState state) {
        this.state = state;
    }

    public String getLocalizedState() {
        return localizedState;
    }

    public void setLocalizedState(final String localizedState) {
        this.localizedState = localizedState;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(final String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * @deprecated Use {@link #setLastModifiedAt(Calendar)} instead.
     */
    @Deprecated
    public void setLastModificationDate(final long lastModificationDate) {
        // Calendar.Builder builds with the default time zone and locale; the instant itself is
        // kept exactly.
        this.lastModifiedAt = new Calendar.Builder().setInstant(lastModificationDate).build();
    }

    /**
     * @deprecated Use {@link #getLastModifiedAt()} instead.
     */
    @Deprecated
    public long getLastModificationDate() {
        // There is no null check, so this throws NullPointerException when no modification time
        // has been set.
        return lastModifiedAt.getTimeInMillis();
    }

    public Calendar getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(final Calendar lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(final String businessKey) {
        this.businessKey = businessKey;
    }

    public String getJsonReintegrationResult() {
        return jsonReintegrationResult;
    }

    public void setJsonReintegrationResult(final String jsonReintegrationResult) {
        this.jsonReintegrationResult = jsonReintegrationResult;
    }

    public String getJsonUpdateResult() {
        return jsonUpdateResult;
    }

    public void setJsonUpdateResult(final String jsonUpdateResult) {
        this.jsonUpdateResult = jsonUpdateResult;
    }

    /**
     * @deprecated Use {@link #getStartRunningFrom()} instead.
     */
    @Deprecated
    public Long getStartRunningAt() {
        // The result is boxed to Long, but a null startRunningFrom still throws
        // NullPointerException rather than returning null.
        return startRunningFrom.getTimeInMillis();
    }

    public Calendar getStartRunningFrom() {
        return startRunningFrom;
    }

    /**
     * @deprecated Use {@link #setStartRunningFrom(Calendar)} instead.
     */
    @Deprecated
    public void setStartRunningAt(final Long startRunningAt) {
        // The Long is unboxed for setInstant, so a null argument throws NullPointerException;
        // setStartRunningFrom(null) is the way to clear the field.
        this.startRunningFrom = new Calendar.Builder().setInstant(startRunningAt).build();
    }

    public void setStartRunningFrom(final Calendar startRunningFrom) {
        this.startRunningFrom = startRunningFrom;
    }

    /**
     * @deprecated Use {@link #getStopRunningAfter()} instead.
     */
    @Deprecated
    public Long getStopRunningAt() {
        // As with getStartRunningAt, an unset stopRunningAfter throws NullPointerException here.
        return stopRunningAfter.getTimeInMillis();
    }

    public Calendar getStopRunningAfter() {
        return stopRunningAfter;
    }

    /**
     * @deprecated Use {@link #setStopRunningAfter(Calendar)} instead.
     */
    @Deprecated
    public void setStopRunningAt(final Long stopRunningAt) {
        // A null argument fails on unboxing, so clear this field through
        // setStopRunningAfter(null).
        this.stopRunningAfter = new Calendar.Builder().setInstant(stopRunningAt).build();
    }

    public void setStopRunningAfter(final Calendar stopRunningAfter) {
        this.stopRunningAfter = stopRunningAfter;
    }

    public boolean isRunnableAt(long timestampEpochMillis) {
        // Checks the half-open window [start, stop). A null start means never runnable, and a null
        // stop means no end. With start 1000 and stop 2000, the timestamps 1000 and 1999 are
        // runnable, while 999 and 2000 are not.
        return startRunningFrom != null && startRunningFrom.getTimeInMillis() <= timestampEpochMillis
                && (stopRunningAfter == null || timestampEpochMillis < stopRunningAfter.getTimeInMillis());
    }

    @Override
    public String toString() {
        // Leaves out description, businessKey, the JSON results and the running window. The
        // last-modified time is printed as an Instant in ISO-8601 UTC form, or as null when unset.
        return "Project{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", state='" + state + '\'' +
                ", externalId='" + externalId + '\'' +
                ", lastModifiedBy='" + lastModifiedBy + '\'' +
                ", lastModificationDate='" + (lastModifiedAt != null ? lastModifiedAt.toInstant() : null) + '\'' +
                '}';
    }
}
