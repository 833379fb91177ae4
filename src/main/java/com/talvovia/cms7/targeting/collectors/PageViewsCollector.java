/*
 * Records the external URL of every request by adding it to stored page-view data, which is
 * created on the first request. Visit flags and earlier data do not affect what is collected.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.PageViewsTargetingDataImpl;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.util.HstRequestUtils;

/**
 * PageViewsCollector stores all requested URLs.
 *
 */
public class PageViewsCollector extends AbstractCollector<PageViewsTargetingDataImpl, String> {

    public PageViewsCollector(String id) throws RepositoryException {
        super(id);
    }

    @Override
    public String getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, PageViewsTargetingDataImpl previousTargetingData) {
        // Every request yields a URL, so no request is skipped here.
        return HstRequestUtils.getExternalRequestUrl(request, false);
    }

    @Override
    public PageViewsTargetingDataImpl updateTargetingData(PageViewsTargetingDataImpl targetingData, String requestURL) {
        if (targetingData == null) {
            targetingData = new PageViewsTargetingDataImpl(getId());
        }
        // Appends to existing data rather than replacing it, so the history grows with each
        // request.
        targetingData.addPageView(requestURL);
        return targetingData;
    }
}
