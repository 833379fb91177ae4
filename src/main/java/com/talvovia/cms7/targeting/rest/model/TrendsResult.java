/*
 * Container for a trends query result: foreground and background counts, plus three maps keyed by
 * name that hold facet counts, significant values and histograms. FacetResult, SignificantResult
 * and HistogramResult are subclasses of HashMap and ArrayList that add no members, so their data
 * lives entirely in map entries or list elements. Count, SignificantValue and Bucket are plain
 * beans. Each top-level field stays null until its setter is called, and all values are stored as
 * given with nothing computed here.
 */
package com.talvovia.cms7.targeting.rest.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrendsResult {

    /**
     * Wraps a single total so that the foreground and background counts share one type; the count
     * reads 0 until it is set.
     */
    public static class Count {
        private long count;

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }

    /**
     * Maps a value name to its count, with no members beyond those of HashMap.
     */
    public static class FacetResult extends HashMap<String, Long> {

    }

    /**
     * Foreground and background counts for one value, together with a score; the score is stored
     * as given and is not derived from the counts here.
     */
    public static class SignificantValue {
        private long foreground;
        private long background;
        private double score;
        private String name;

        public long getForeground() {
            return foreground;
        }

        public void setForeground(long foreground) {
            this.foreground = foreground;
        }

        public long getBackground() {
            return background;
        }

        public void setBackground(long background) {
            this.background = background;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Maps a key to its SignificantValue; the key and the value's own name field are set
     * separately, so nothing here makes them match.
     */
    public static class SignificantResult extends HashMap<String, SignificantValue> {
    }

    /**
     * One histogram point: foreground and background counts at a timestamp, which is kept as a raw
     * long.
     */
    public static class Bucket {
        private long foreground;
        private long background;
        private long timestamp;

        public long getForeground() {
            return foreground;
        }

        public void setForeground(long foreground) {
            this.foreground = foreground;
        }

        public long getBackground() {
            return background;
        }

        public void setBackground(long background) {
            this.background = background;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Holds buckets in insertion order; nothing here sorts them by timestamp.
     */
    public static class HistogramResult extends ArrayList<Bucket> {
    }

    private Count background;
    private Count foreground;
    private Map<String, FacetResult> facets;
    private Map<String, SignificantResult> significant;
    private Map<String, HistogramResult> histogram;

    public Count getBackground() {
        return background;
    }

    public void setBackground(Count background) {
        this.background = background;
    }

    public Count getForeground() {
        return foreground;
    }

    public void setForeground(Count foreground) {
        this.foreground = foreground;
    }

    public Map<String, FacetResult> getFacets() {
        return facets;
    }

    public void setFacets(Map<String, FacetResult> facets) {
        this.facets = facets;
    }

    public Map<String, SignificantResult> getSignificant() {
        return significant;
    }

    public void setSignificant(Map<String, SignificantResult> significant) {
        this.significant = significant;
    }

    public Map<String, HistogramResult> getHistogram() {
        return histogram;
    }

    public void setHistogram(Map<String, HistogramResult> histogram) {
        this.histogram = histogram;
    }
}
