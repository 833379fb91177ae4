package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.data.DayOfWeekTargetingData;

import java.util.Set;

/**
 * Scores 1.0 when the day of week of the visitor's last visit is one of the target group's
 * property names: zero-based day indices, "0" for Sunday.
 */
public class DayOfWeekScorer extends TargetGroupMatchScorer<DayOfWeekTargetingData> {

    @Override
    protected boolean matches(final Set<String> propertyNames, final DayOfWeekTargetingData targetingData) {
        // String.valueOf gives the plain decimal text, so day 3 matches only the property name
        // "3".
        return propertyNames.contains(String.valueOf(targetingData.getLastVisitDayOfWeek()));
    }
}
