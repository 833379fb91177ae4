/*
 * Turns each request into at most one term, the identifier of the content bean resolved for the
 * request, for the terms-frequency base class to count. Requests without an HST request context or
 * without a content bean give an empty list.
 */
package com.talvovia.cms7.targeting.collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.util.HstRequestUtils;

/**
 * Computes for a requestContexts its corresponding HippoBeans.
 * 
 */
public class HippoBeanIdCollector extends AbstractTermsFrequencyCollector {

    public HippoBeanIdCollector(String id, Node node) throws RepositoryException {
        super(id, node);
    }

    @Override
    protected List<String> extractTerms(HttpServletRequest request) {
        HstRequestContext requestContext = HstRequestUtils.getHstRequestContext(request);

        if (requestContext != null) {
            // Retrieves the content HippoBean and adds its identifier as term
            if (requestContext.getContentBean() != null) {
                // Sized for the single identifier it will hold.
                final ArrayList<String> result = new ArrayList<>(1);
                result.add(requestContext.getContentBean().getIdentifier());
                return result;
            }
        }
        return Collections.emptyList();
    }

}
