/*
 * Declares one callback that receives the current, next and component-rendering HST windows
 * together with the request and response, for processing appenders.
 */
package com.talvovia.cms7.targeting.hst.channelmanager;

import org.hippoecm.hst.core.component.HstRequest;
import org.hippoecm.hst.core.component.HstResponse;
import org.hippoecm.hst.core.container.HstComponentWindow;

public interface ComponentWindowResponseAppenderService {

    void processAppenders(HstComponentWindow window, HstComponentWindow nextWindow, HstComponentWindow componentRenderingWindow,
                          HstRequest request, HstResponse response);

}
