/*
 * Collects the full referrer URI as a single term and relies on AbstractReferrerCollector for
 * getting the referrer from the request. With visitor scope, which is the default, only the first
 * request of a new visitor contributes. Without it, every request is handed to the base class.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.TermsTargetingDataImpl;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.repository.util.JcrUtils;

public class ReferrerCollector extends AbstractReferrerCollector {

    private static final String VISITOR_SCOPE_PROP = "targeting:visitorScope";

    private final boolean visitorScope;

    public ReferrerCollector(String id, Node node) throws RepositoryException {
        super(id, node);

        // Defaults to true when the node lacks the property.
        visitorScope = JcrUtils.getBooleanProperty(node, VISITOR_SCOPE_PROP, true);
    }

    @Override
    public TermsTargetingRequestData getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, TermsTargetingDataImpl previousTargetingData) {
        if (visitorScope) {
            // Only store the referrer for the first request of a new visitor
            if (newVisitor) {
                // Example: in visitor scope, the referrer of a new visitor's first request is kept
                // and later requests return null.
                return super.getTargetingRequestData(request, newVisitor, newVisit, previousTargetingData);
            }

            return null;
        }

        return super.getTargetingRequestData(request, newVisitor, newVisit, previousTargetingData);
    }

    @Override
    protected List<String> extractReferrerTerms(URI referrer) {
        // The whole URI string becomes one term and is not split into parts.
        return Arrays.asList(referrer.toString());
    }
}
