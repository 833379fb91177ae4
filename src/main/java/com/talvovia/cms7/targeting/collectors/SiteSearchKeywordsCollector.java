/*
 * Takes site search terms from a request parameter and hands them to AbstractTermsCollector. The
 * parameter name comes from the targeting:queryParameter property and defaults to "query".
 */
package com.talvovia.cms7.targeting.collectors;

import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

public class SiteSearchKeywordsCollector extends AbstractTermsCollector {

    /**
     * Property name for the query parameter expected to contain the search terms.
     */
    private static final String QUERY_PARAMETER_PROPERTY_NAME = "targeting:queryParameter";
    /**
     * Default query parameter name, if the property is not set.
     */
    private static final String DEFAULT_QUERY_PARAMETER = "query";
    /**
     * Query parameter name.
     */
    private String queryParameter = DEFAULT_QUERY_PARAMETER;

    public SiteSearchKeywordsCollector(String id, Node node) throws RepositoryException {
        super(id, node);
        // A property of any type other than STRING is ignored, and the default name stays.
        if (node != null && node.hasProperty(QUERY_PARAMETER_PROPERTY_NAME)) {
            Property prop = node.getProperty(QUERY_PARAMETER_PROPERTY_NAME);
            if (prop.getType() == PropertyType.STRING) {
                this.queryParameter = prop.getString();
            }
        }
    }

    @Override
    protected List<String> extractTerms(HttpServletRequest request) {
        String[] values = request.getParameterValues(queryParameter);
        if (values != null && values.length != 0) {
            // Each parameter value is one term and is not split on spaces; for example, query=red
            // shoes gives the single term "red shoes".
            return Arrays.asList(values);
        }
        // Gives null, not an empty list, when the parameter is absent or has no values.
        return null;
    }
}
