/*
 * Declares two callbacks that each receive an HST component window, its request and a
 * caller-supplied string map, one for preambles and one for epilogues.
 */
package com.talvovia.cms7.targeting.hst.channelmanager;

import java.util.Map;

import org.hippoecm.hst.core.component.HstRequest;
import org.hippoecm.hst.core.container.HstComponentWindow;

public interface ComponentWindowAttributeContributorService {

    void contributePreambles(HstComponentWindow window, HstRequest request, Map<String, String> attributes);

    void contributeEpilogues(HstComponentWindow window, HstRequest request, Map<String, String> attributes);

}
