/*
 * Builds the weekday list as JSON objects, each with a capitalized long name and a zero-based
 * index string, ordered so that the locale's first day of the week comes first. get resolves the
 * locale, sorts the calendar's display names by their day constant, then rotates that sorted list
 * to start at the calendar's first day of the week.
 */
package com.talvovia.cms7.targeting.frontend.plugin.dayofweek;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

class DaysOfWeek {

    /**
     * Fallback used when the session supplies no locale; it then decides both the day names and
     * the week start.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("en");

    static List<JSONObject> get(final Locale locale) throws JSONException {
        final Locale validLocale = getLocaleOrDefault(locale);

        final Calendar calendar = Calendar.getInstance(validLocale);

        final List<Map.Entry<String, Integer>> daysOfWeek = getSortedDayOfWeekNames(validLocale, calendar);

        // Calendar.SUNDAY is 1, so startIndex is 0 for Sunday-first locales and 1 for Monday-first
        // locales, matching positions in the list sorted by day constant.
        final int startIndex = calendar.getFirstDayOfWeek() - 1; // -1 since Calendar starts counting with 1
        final int numberDays = daysOfWeek.size();

        final List<JSONObject> daysOfWeekJson = new ArrayList<>(numberDays);
        for (int i = 0; i < numberDays; i++) {
            // The modulo wraps the rotation: with Monday first (startIndex 1) and 7 days, i = 6
            // reads position 0, which is Sunday, so Sunday comes last.
            final Map.Entry<String, Integer> dayOfWeek = daysOfWeek.get((startIndex + i) % numberDays);
            final String dayName = StringUtils.capitalize(dayOfWeek.getKey());
            // The index comes from the day constant, not the list position, so Sunday is "0" and
            // Monday "1" wherever they appear in the output.
            final String dayIndex = String.valueOf(dayOfWeek.getValue() - 1); // -1 since we want zero-based indices

            final JSONObject dayObject = createDayOfWeek(dayName, dayIndex);
            daysOfWeekJson.add(dayObject);
        }
        return daysOfWeekJson;
    }

    private static Locale getLocaleOrDefault(final Locale locale) {
        return locale != null ? locale : DEFAULT_LOCALE;
    }

    private static List<Map.Entry<String, Integer>> getSortedDayOfWeekNames(final Locale locale, final Calendar calendar) {
        final List<Map.Entry<String, Integer>> daysOfWeekDisplayNames = new ArrayList<>(calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG_FORMAT, locale).entrySet());

        // Sort day names by day of week (not alphabetically!), so we keep them in a proper order:
        Collections.sort(daysOfWeekDisplayNames, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(final Map.Entry<String, Integer> o1, final Map.Entry<String, Integer> o2) {
                // Day constants are small positive ints, so subtracting them gives ascending order
                // without overflow.
                return o1.getValue() - o2.getValue();
            }
        });

        return daysOfWeekDisplayNames;
    }

    private static JSONObject createDayOfWeek(final String name, final String index) throws JSONException {
        final JSONObject dayOfWeek = new JSONObject();
        dayOfWeek.put("name", name);
        dayOfWeek.put("index", index);
        return dayOfWeek;
    }
}
