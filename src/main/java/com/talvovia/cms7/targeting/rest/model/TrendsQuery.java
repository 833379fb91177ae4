/*
 * Mirrors a posted trends query as nested beans. Background bounds the data, Foreground filters
 * it, and three maps keyed by facet id name the facets, significant terms and histograms to
 * compute. Only foreground starts non-null; the others stay null unless the request sets them, so
 * readers must check them before use.
 */
package com.talvovia.cms7.targeting.rest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trends query as the client posts it: the background (time range and channels), foreground
 * filters by facet id, and the facets, significant terms and histograms to compute, by facet id.
 */
public class TrendsQuery {

    public static class Background {
        /**
         * Boxed, so a bound the request leaves out stays null instead of reading as 0.
         */
        private Long start;
        private Long end;
        /**
         * null when the query names no channels, as distinct from an empty list.
         */
        private List<String> channel;

        public Long getStart() {
            return start;
        }

        public void setStart(final Long start) {
            this.start = start;
        }

        public Long getEnd() {
            return end;
        }

        public void setEnd(final Long end) {
            this.end = end;
        }

        public List<String> getChannel() {
            return channel;
        }

        public void setChannel(final List<String> channel) {
            this.channel = channel;
        }
    }

    /**
     * Values to filter on, by facet id.
     */
    public static class Foreground extends HashMap<String, List<String>> {
    }

    /**
     * The request for one facet: the values to retrieve and a limit.
     */
    public static class FacetQuery {
        private List<String> retrieve;
        /**
         * A primitive int, so a query that omits the limit reads as 0, not null.
         */
        private int limit;

        public List<String> getRetrieve() {
            return retrieve;
        }

        public void setRetrieve(final List<String> retrieve) {
            this.retrieve = retrieve;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(final int limit) {
            this.limit = limit;
        }
    }

    public static class SignificantQuery {
        /**
         * A primitive int as well: an omitted limit reads as 0.
         */
        private int limit;

        public int getLimit() {
            return limit;
        }

        public void setLimit(final int limit) {
            this.limit = limit;
        }
    }

    /**
     * Has no fields, so a facet id's presence in the histogram map is the whole request.
     */
    public static class HistogramQuery {
    }

    private Background background;
    /**
     * Starts as an empty map, so getForeground returns null only after setForeground(null); an
     * empty map carries no filter values.
     */
    private Foreground foreground = new Foreground();
    /**
     * null when the request has no facets, unlike foreground.
     */
    private Map<String, FacetQuery> facets;
    private Map<String, SignificantQuery> significant;
    private Map<String, HistogramQuery> histogram;

    public Background getBackground() {
        return background;
    }

    public void setBackground(final Background background) {
        this.background = background;
    }

    public Foreground getForeground() {
        return foreground;
    }

    public void setForeground(final Foreground foreground) {
        this.foreground = foreground;
    }

    public Map<String, FacetQuery> getFacets() {
        return facets;
    }

    public void setFacets(final Map<String, FacetQuery> facets) {
        this.facets = facets;
    }

    public Map<String, SignificantQuery> getSignificant() {
        return significant;
    }

    public void setSignificant(final Map<String, SignificantQuery> significant) {
        this.significant = significant;
    }

    public Map<String, HistogramQuery> getHistogram() {
        return histogram;
    }

    public void setHistogram(final Map<String, HistogramQuery> histogram) {
        this.histogram = histogram;
    }
}
