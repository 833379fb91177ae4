/*
 * Immutable holder of a trends facet's id, facet name, filter name and field, all set once in the
 * constructor.
 */
package com.talvovia.cms7.targeting.model.trends;

public class TrendsFacet {

    private final String id;
    private final String facetName;
    private final String filterName;
    private final String field;

    /**
     * The esField argument is stored as field and is what getField returns.
     */
    public TrendsFacet(final String id, final String facetName, final String filterName, final String esField) {
        this.id = id;
        this.facetName = facetName;
        this.filterName = filterName;
        this.field = esField;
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

    public String getField() {
        return field;
    }
}
