package com.talvovia.cms7.targeting;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hippoecm.hst.core.container.HstComponentWindow;
import org.hippoecm.hst.core.request.HstRequestContext;

/**
 * Service to create (if necessary), update and store {@link TargetingState}s
 */
public interface TargetingUpdateService {

    /**
     * Returns whether targeting is disabled
     */
    boolean isTargetingDisabled();

    /**
     * Returns if a request is from a search engine crawler or a link checker
     */
    boolean isCrawlerOrLinkCheckerRequest(HttpServletRequest request);

    /**
     * Counterpart to getTargetingState; call it once the request is done with the state so it can
     * be stored and released.
     */
    void releaseTargetingState(TargetingState targetingState, HstRequestContext requestContext);

    /**
     * @return The {@link TargetingState} which might have been updated (if it was already created before in the request)
     */
    TargetingState getTargetingState(final HstComponentWindow window,
                                     final HttpServletRequest request,
                                     final HttpServletResponse response);

}
