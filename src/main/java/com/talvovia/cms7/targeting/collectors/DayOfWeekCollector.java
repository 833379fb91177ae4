/*
 * Stores the day of the week of the visitor's latest request as a number from 0 (Sunday) to 6
 * (Saturday), overwriting the previous value each time.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.DayOfWeekTargetingDataImpl;

import java.util.Calendar;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

/**
 * Collector that stores the day of week on which the visitor last visited the site
 */
public class DayOfWeekCollector extends AbstractCollector<DayOfWeekTargetingDataImpl, Integer> {

  /**
   * Constructor where the id must be specified.
   */
  public DayOfWeekCollector(final String id) throws RepositoryException {
    super(id);
  }

  @Override
  public Integer getTargetingRequestData(final HttpServletRequest request,
                                                  final boolean newVisitor,
                                                  final boolean newVisit,
                                                  final DayOfWeekTargetingDataImpl previousTargetingData) {
    Calendar instance = Calendar.getInstance();
    // The Hippo-Date header, if present, overrides the current time with epoch milliseconds. The
    // day is then taken in the JVM's default time zone, so a timestamp near midnight UTC can land
    // on a different day.
    String providedTargetingData = request.getHeader("Hippo-Date");
    if (providedTargetingData != null) {
      instance.setTimeInMillis(Long.valueOf(providedTargetingData));

    }
    // Calendar.DAY_OF_WEEK starts at 1 = Sunday; shift it to a zero-based index
    return instance.get(Calendar.DAY_OF_WEEK) - 1;
  }

  @Override
  public DayOfWeekTargetingDataImpl updateTargetingData(final DayOfWeekTargetingDataImpl lastVisitDayOfWeek,
                                                        final Integer currentVisitDayOfWeek) {
    DayOfWeekTargetingDataImpl targetingData;
    if (lastVisitDayOfWeek == null) {
      targetingData = new DayOfWeekTargetingDataImpl(getId());
    } else {
      targetingData = lastVisitDayOfWeek;
    }
    // The existing object is reused, so only the latest day is kept; a new one is created only
    // when no data exists yet.
    targetingData.setLastVisitDayOfWeek(currentVisitDayOfWeek);
    return targetingData;
  }
}
