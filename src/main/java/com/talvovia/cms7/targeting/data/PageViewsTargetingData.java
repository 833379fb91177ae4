package com.talvovia.cms7.targeting.data;

import java.util.Set;

public interface PageViewsTargetingData extends TargetingData {

    /**
     * A Set, so each page view is stored once no matter how often it was visited.
     */
    Set<String> getPageViews();

    void addPageView(String pageView);

    /**
     * True if the visitor has visited a page with the specified contentId in the past.
     */
    boolean containsPageView(String contentId);

}
