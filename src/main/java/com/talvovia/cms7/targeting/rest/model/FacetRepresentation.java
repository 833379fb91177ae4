/*
 * Immutable holder of a facet id, a facet name and a filter name, all set once in the constructor
 * with no checks for null.
 */
package com.talvovia.cms7.targeting.rest.model;

public class FacetRepresentation {
    private final String id;
    private final String facetName;
    private final String filterName;

    public FacetRepresentation(final String id, final String facetName, final String filterName) {
        this.id = id;
        this.facetName = facetName;
        this.filterName = filterName;
    }

    public String getId() {
        return id;
    }

    public String getFacetName() {
        return facetName;
    }

    public String getFilterName() {
        return filterName;
    }

}
