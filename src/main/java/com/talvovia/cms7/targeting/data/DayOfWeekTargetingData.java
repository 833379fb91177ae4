package com.talvovia.cms7.targeting.data;

/**
 * Contains information about the visitor's last visited day-of-week
 */
public interface DayOfWeekTargetingData extends TargetingData {

    /**
     * Sets the last visited day-of-week.
     *
     * @param dayOfWeek the field number of {@link java.util.Calendar#DAY_OF_WEEK}
     *
     *
     * @see java.util.Calendar#DAY_OF_WEEK
     */
    void setLastVisitDayOfWeek(int dayOfWeek);

    /**
     * Returns the last visited day-of-week.
     *
     * @see java.util.Calendar#DAY_OF_WEEK
     *
     * @return the field number of {@link java.util.Calendar#DAY_OF_WEEK}
     */
    int getLastVisitDayOfWeek();

}
