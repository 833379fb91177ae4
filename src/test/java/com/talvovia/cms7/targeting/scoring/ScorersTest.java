/*
 * Exercises each targeting scorer the same way. A scorer is initialised with a map of target
 * groups, then a group id is evaluated against targeting data, expecting 1.0 for a match and 0.0
 * otherwise. Unknown group ids and null data also give 0.0. Most scorers treat a group's property
 * keys as the values to match: group names, page paths, day numbers, places and referrer patterns.
 * The loyalty scorer instead reads a numeric value, and the vector scorer reads key and weight
 * pairs.
 */
package com.talvovia.cms7.targeting.scoring;

import java.util.List;
import java.util.Map;

import com.talvovia.cms7.targeting.data.DayOfWeekTargetingDataImpl;
import com.talvovia.cms7.targeting.data.GeoIPTargetingDataImpl;
import com.talvovia.cms7.targeting.data.GroupsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.PageViewsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.ReturningVisitorTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TermsFrequencyTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TermsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TrackingCookieTargetingDataImpl;
import com.talvovia.cms7.targeting.data.VisitsTargetingDataImpl;
import com.talvovia.cms7.targeting.model.TargetGroup;
import com.talvovia.cms7.targeting.model.TargetGroupImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScorersTest {

    /**
     * Each entry becomes a TargetGroupImpl whose id and name are both the map key and whose
     * properties are the inner map.
     */
    private static Map<String, TargetGroup> groups(Map<String, Map<String, String>> properties) {
        Map<String, TargetGroup> groups = new java.util.HashMap<>();
        properties.forEach((id, props) -> groups.put(id, new TargetGroupImpl(id, id, props)));
        return groups;
    }

    @Test
    void groupsScorerMatchesAnyConfiguredGroup() {
        GroupsScorer scorer = new GroupsScorer();
        // Only the keys "editors" and "admins" matter; the empty values carry nothing.
        scorer.init(groups(Map.of("staff", Map.of("editors", "", "admins", ""))));
        GroupsTargetingDataImpl data = new GroupsTargetingDataImpl("groups");
        data.setGroups(List.of("authors", "editors"));
        // Sharing a single group, "editors", is enough for a full 1.0 score. An id with no
        // configuration scores 0.0, as does missing data.
        assertEquals(1.0, scorer.evaluate("staff", data));
        data.setGroups(List.of("authors"));
        assertEquals(0.0, scorer.evaluate("staff", data));
        assertEquals(0.0, scorer.evaluate("unknown", data));
        assertEquals(0.0, scorer.evaluate("staff", null));
    }

    @Test
    void loyaltyScorerNeedsTheMinimumNumberOfVisits() {
        LoyaltyScorer scorer = new LoyaltyScorer();
        // The threshold comes from the "minVisits" value. A group lacking that key fails init with
        // IllegalArgumentException.
        scorer.init(groups(Map.of("loyal", Map.of("minVisits", "2"))));
        VisitsTargetingDataImpl data = new VisitsTargetingDataImpl("visits", 10);
        // With one visit recorded the score is 0.0. The second visit reaches minVisits of 2 and
        // the score becomes 1.0.
        data.add(1L);
        assertEquals(0.0, scorer.evaluate("loyal", data));
        data.add(2L);
        assertEquals(1.0, scorer.evaluate("loyal", data));
        assertEquals(0.0, scorer.evaluate("loyal", null));
        assertThrows(IllegalArgumentException.class, () -> new LoyaltyScorer().init(groups(Map.of("bad", Map.of()))));
    }

    @Test
    void pageViewsScorerMatchesVisitedPagesAndFiltersOthers() {
        PageViewsScorer scorer = new PageViewsScorer();
        // The key "/news" is a page path; a visitor scores once that path is among their page
        // views, regardless of other pages.
        scorer.init(groups(Map.of("readers", Map.of("/news", ""))));
        PageViewsTargetingDataImpl data = new PageViewsTargetingDataImpl("pageviews");
        data.addPageView("/about");
        assertEquals(0.0, scorer.evaluate("readers", data));
        data.addPageView("/news");
        assertEquals(1.0, scorer.evaluate("readers", data));
        // filter is false for "/news", the path the group configures, and true for "/about", which
        // no group lists.
        assertFalse(scorer.filter("/news"));
        assertTrue(scorer.filter("/about"));
    }

    @Test
    void returningVisitorAndTrackingScorersCompareAFlag() {
        ReturningVisitorScorer returning = new ReturningVisitorScorer();
        // "bad" names neither "returning" nor "new", so it scores 0.0 whatever the visitor flag
        // is.
        returning.init(groups(Map.of("back", Map.of("returning", ""), "first", Map.of("new", ""), "bad", Map.of("x", ""))));
        ReturningVisitorTargetingDataImpl visitor = new ReturningVisitorTargetingDataImpl("returning");
        visitor.setReturningVisitor(true);
        assertEquals(1.0, returning.evaluate("back", visitor));
        assertEquals(0.0, returning.evaluate("first", visitor));
        assertEquals(0.0, returning.evaluate("bad", visitor));

        TrackingCookieScorer tracking = new TrackingCookieScorer();
        // "both" lists "enabled" and "disabled" together, and a consenting visitor still scores
        // 0.0 against it.
        tracking.init(groups(Map.of("consenting", Map.of("enabled", ""), "refusing", Map.of("disabled", ""),
                "both", Map.of("enabled", "", "disabled", ""))));
        TrackingCookieTargetingDataImpl consents = new TrackingCookieTargetingDataImpl("tracking");
        consents.setVisitorConsents(true);
        assertEquals(1.0, tracking.evaluate("consenting", consents));
        assertEquals(0.0, tracking.evaluate("refusing", consents));
        assertEquals(0.0, tracking.evaluate("both", consents));
        assertEquals(0.0, tracking.evaluate("consenting", null));
    }

    @Test
    void vectorScorerIsTheCosineOfTermFrequencies() {
        VectorScorer scorer = new VectorScorer();
        // The group vector has weights 3 and 4, so its norm is 5. The key "Football" still matches
        // the data term "football". With only football seen once, the cosine is 3·1/(5·1) = 0.6.
        // Adding tennis once gives (3+4)/(5·√2) ≈ 0.99.
        scorer.init(groups(Map.of("sports", Map.of("Football", "3", "tennis", "4"))));
        TermsFrequencyTargetingDataImpl data = new TermsFrequencyTargetingDataImpl("terms", 10);
        data.putTerm("football");
        assertEquals(0.6, scorer.evaluate("sports", data), 1e-9);
        data.putTerm("tennis");
        assertEquals((3 + 4) / (5 * Math.sqrt(2)), scorer.evaluate("sports", data), 1e-9);
        assertEquals(0.0, scorer.evaluate("unknown", data));
    }

    @Test
    void dayPlaceAndReferrerScorersMatchOneOfTheGroupsValues() {
        DayOfWeekScorer days = new DayOfWeekScorer();
        // Day keys are numbers as strings. A last visit on day 6 matches "6"; day 1 matches
        // neither key.
        days.init(groups(Map.of("weekend", Map.of("0", "", "6", ""))));
        DayOfWeekTargetingDataImpl day = new DayOfWeekTargetingDataImpl("dayofweek");
        day.setLastVisitDayOfWeek(6);
        assertEquals(1.0, days.evaluate("weekend", day));
        day.setLastVisitDayOfWeek(1);
        assertEquals(0.0, days.evaluate("weekend", day));

        GeoIPTargetingDataImpl geo = new GeoIPTargetingDataImpl("geo");
        geo.setCity("Amsterdam");
        geo.setCountry("NL");
        geo.setContinent("EU");
        // Each group lists a city, a country and a continent together, so one map serves all three
        // geo scorers. Each scorer finds its own field among the keys.
        Map<String, TargetGroup> places = groups(Map.of("here", Map.of("Amsterdam", "", "NL", "", "EU", ""), "away", Map.of("Tokyo", "", "JP", "", "AS", "")));
        for (GeoIPScorer scorer : List.of(new CityScorer(), new CountryScorer(), new ContinentScorer())) {
            scorer.init(places);
            assertEquals(1.0, scorer.evaluate("here", geo));
            assertEquals(0.0, scorer.evaluate("away", geo));
            // Geo data with no fields set scores 0.0 for every scorer.
            assertEquals(0.0, scorer.evaluate("here", new GeoIPTargetingDataImpl("geo")));
        }
        // Once the country is "BE", "dutch" no longer matches. "city" also scores 0.0 because the
        // country scorer ignores the still-matching city "Amsterdam".
        geo.setCountry("BE");
        CountryScorer country = new CountryScorer();
        country.init(groups(Map.of("dutch", Map.of("NL", ""), "city", Map.of("Amsterdam", ""))));
        assertEquals(0.0, country.evaluate("dutch", geo));
        assertEquals(0.0, country.evaluate("city", geo));

        ReferrerScorer referrer = new ReferrerScorer();
        // The "search" key ends in "*" and matches a referrer that extends that prefix. "exact"
        // has no wildcard and a different URL, so it scores 0.0.
        referrer.init(groups(Map.of("search", Map.of("https://www.example.com/*", ""), "exact", Map.of("https://news.example.org/", ""))));
        TermsTargetingDataImpl terms = new TermsTargetingDataImpl("referrer", 10);
        terms.addTerms(List.of("https://www.example.com/search?q=shoes"));
        assertEquals(1.0, referrer.evaluate("search", terms));
        assertEquals(0.0, referrer.evaluate("exact", terms));
        assertEquals(0.0, referrer.evaluate("search", null));
    }
}
