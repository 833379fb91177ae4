/*
 * Keeps the set of page views a visitor made and answers whether a given page was among them.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Set;

public class PageViewsTargetingDataImpl extends AbstractTargetingData implements PageViewsTargetingData {

    private final Set<String> pageViews;

    @JsonCreator
    public PageViewsTargetingDataImpl(@JsonProperty("collectorId") String collectorId,
                                      @JsonProperty("pageViews") Set<String> pageViews) {
        super(collectorId);
        // Stores the set Jackson passes in as is, so its type and order come from the
        // deserializer.
        this.pageViews = pageViews;
    }

    public PageViewsTargetingDataImpl(final String collectorId) {
        super(collectorId);
        // A LinkedHashSet keeps pages in first-visit order and ignores a repeated page, so
        // visiting a, b, a stores [a, b].
        pageViews = new LinkedHashSet<>();
    }

    public Set<String> getPageViews() {
        return pageViews;
    }

    public void addPageView(final String page) {
        pageViews.add(page);
    }

    @Override
    public boolean containsPageView(final String pageView) {
        return pageViews.contains(pageView);
    }

}
