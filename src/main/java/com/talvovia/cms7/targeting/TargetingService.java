package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hippoecm.hst.core.container.HstComponentWindow;
import org.hippoecm.hst.core.request.HstRequestContext;

/**
 * Service to provide targeting functionality
 */
public interface TargetingService {

    /**
     * Obtain the TargetingState to use to keep track of targeting and tracking data. Upon completion this state should
     * be returned to this service using {@link #releaseTargetingState(TargetingState, HstRequestContext)} after which point
     * it should not be used anymore.
     * @param window the current component window
     * @param servletRequest the servlet request
     * @param servletResponse the servlet response
     * @return the targeting state
     * @throws IllegalStateException if the targeting state could not be obtained for whatever reason.
     */
    TargetingState obtainTargetingState(HstComponentWindow window, HttpServletRequest servletRequest,
            HttpServletResponse servletResponse)
            throws IllegalStateException, DataStoreTimeoutException, VisitorServiceException;

    /**
     * Return the TargetingState to this service.
     * After this call ({@link #releaseTargetingState(TargetingState, HstRequestContext)} the given {@link TargetingState}
     * must not be used anymore!
     * @param targetingState the {@link TargetingState}
     */
    void releaseTargetingState(TargetingState targetingState, HstRequestContext requestContext);

}
