/*
 * Scores 1.0 when a visitor has viewed any page that a target group lists as a property key, else
 * 0.0. init keeps the group map and also gathers the pages of all groups into one set, which
 * filter uses to tell configured pages from the rest. init must run before evaluate or filter.
 */
package com.talvovia.cms7.targeting.scoring;

import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.TargetingDataFilter;
import com.talvovia.cms7.targeting.data.PageViewsTargetingData;
import com.talvovia.cms7.targeting.data.PageViewsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageViewsScorer implements Scorer<PageViewsTargetingData>, TargetingDataFilter<String> {

    private static final Logger log = LoggerFactory.getLogger(PageViewsScorer.class);

    private Map<String, TargetGroup> targetGroups;
    /**
     * Union of the property keys of all target groups, rebuilt on each init.
     */
    private Set<String> configuredPages;

    public void init(final Map<String, TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
        this.configuredPages = new HashSet<>();
        for(TargetGroup targetGroup : targetGroups.values()) {
            this.configuredPages.addAll(targetGroup.getProperties().keySet());
        }
    }

    @Override
    public double evaluate(final String targetGroupId, final PageViewsTargetingData targetingData) {
        if (targetingData == null) {
            return 0.0f;
        }
        if (!targetGroups.containsKey(targetGroupId)) {
            log.warn("Cannot find target group with id '{}'. Return a score of 0.0", targetGroupId);
            return 0.0f;
        }
        TargetGroup targetGroup = targetGroups.get(targetGroupId);
        // Checks only this group's pages and stops at the first one found in the visitor's page
        // views.
        for (String page : targetGroup.getProperties().keySet()) {
            if (targetingData.containsPageView(page)) {
                return 1.0f;
            }
        }
        return 0.0f;
    }

    @Override
    public boolean filter(String page) {
        // Example: groups naming /news and /shop give true for /about and false for /shop.
        return !configuredPages.contains(page);
    }

    public Class<? extends TargetingData> getTargetingDataClass() {
        return PageViewsTargetingDataImpl.class;
    }

}
