/*
 * Checks that PageGoal converts a visit only when the visit requests the configured target page. A
 * visit reaching "/news/article" converts, while one reaching only "/news" does not.
 */
package com.talvovia.cms7.targeting.model.goals;

import java.util.Date;
import java.util.List;

import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.Visit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PageGoalTest {

    private static RequestLogEntryImpl request(String pathInfo) {
        return new RequestLogEntryImpl("visitor", "visit", false, "mount", "page", "http://site" + pathInfo,
                pathInfo, null, "agent", new Date(), null, null, false, null);
    }

    @Test
    void convertsOnlyWhenAVisitRequestsTheTargetPage() {
        PageGoal goal = new PageGoal();
        goal.setTargetPage("/news/article");
        Visit hit = new Visit("visitor", "visit", request("/"), request("/news/article"),
                List.of(request("/"), request("/news/article")), null);
        Visit miss = new Visit("visitor", "visit", request("/"), request("/news"),
                List.of(request("/"), request("/news")), null);
        // The first argument is null here; only the visit decides the outcome.
        assertTrue(goal.hasConverted(null, hit));
        assertFalse(goal.hasConverted(null, miss));
    }
}
