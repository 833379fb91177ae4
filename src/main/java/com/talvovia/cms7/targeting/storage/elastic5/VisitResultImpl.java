/*
 * Reads aggregation results out of an Elasticsearch response to a query built by
 * VisitQueryUtils.toElasticQuery. Each accessor looks up its sub-aggregation by the same type
 * prefix plus aggregation name used when the query was built. Foreground values come from the
 * nested "foreground" filter aggregation, background ones from the top-level aggregations and the
 * hit total. Facet and histogram values are anonymous wrappers over the JSON, while significant
 * values are SignificantValueImpl objects that call back into this result for the counts their
 * score needs.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvovia.cms7.targeting.storage.query.FacetAggregation;
import com.talvovia.cms7.targeting.storage.query.FacetValue;
import com.talvovia.cms7.targeting.storage.query.HistogramAggregation;
import com.talvovia.cms7.targeting.storage.query.HistogramValue;
import com.talvovia.cms7.targeting.storage.query.SignificantAggregation;
import com.talvovia.cms7.targeting.storage.query.SignificantValue;
import com.talvovia.cms7.targeting.storage.query.SumAggregation;
import com.talvovia.cms7.targeting.storage.query.VisitResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.ADDITIONAL_PREFIX;
import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.HISTOGRAM_PREFIX;
import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.SIGNIFICANT_PREFIX;
import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.SUM_PREFIX;
import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.TERMS_PREFIX;
import static com.talvovia.cms7.targeting.storage.elastic5.VisitQueryUtils.log;

/**
 * This class is the Elasticsearch specific implementation of the {@link VisitResult} interface,
 * operating directly on the json result document returned by Elastic.
 */
final class VisitResultImpl implements VisitResult {

    /**
     * foregroundAggregations is the nested "foreground" filter aggregation, backgroundAggregations
     * the top-level aggregations object, and esResult the whole response.
     */
    final JsonObject foregroundAggregations;
    final JsonObject esResult;
    final JsonObject backgroundAggregations;

    VisitResultImpl(JsonObject foregroundAggregations, JsonObject esResult, JsonObject backgroundAggregations) {
        this.foregroundAggregations = foregroundAggregations;
        this.esResult = esResult;
        this.backgroundAggregations = backgroundAggregations;
    }

    @Override
    public long getFilteredCount() {
        // Number of visits matching both the background query and the foreground filters.
        return foregroundAggregations.get("doc_count").getAsLong();
    }

    @Override
    public long getTotalCount() {
        // hits.total is read as a plain number, the count of visits matching the background query.
        return esResult.getAsJsonObject("hits").get("total").getAsLong();
    }

    @Override
    public Collection<FacetValue> facet(FacetAggregation facet) {
        Collection<FacetValue> result = new ArrayList<>();
        String termsAggregationName = TERMS_PREFIX + facet.name();
        // The facet must have been part of the query; otherwise the lookup yields null and the
        // chained call throws.
        JsonArray facets = foregroundAggregations.getAsJsonObject(termsAggregationName).getAsJsonArray("buckets");
        for (JsonElement entry: facets) {
            JsonObject asObject = entry.getAsJsonObject();
            result.add(new FacetValue() {
                @Override
                public long count() {
                    return asObject.getAsJsonPrimitive("doc_count").getAsLong();
                }

                @Override
                public String name() {
                    return asObject.getAsJsonPrimitive("key").getAsString();
                }
            });
        }
        // Included-term counts are appended after the top-term buckets, so a term can appear
        // twice; this aggregation exists only when the facet had includes.
        String additionalCountsAggregationName = ADDITIONAL_PREFIX + facet.name();
        JsonObject additionalCounts = foregroundAggregations.getAsJsonObject(additionalCountsAggregationName);
        if (additionalCounts != null) {
            // A filters aggregation with named filters returns its buckets as an object keyed by
            // filter name, which here is the term itself.
            Set<Map.Entry<String, JsonElement>> additionalBuckets = additionalCounts.getAsJsonObject("buckets").entrySet();
            for (Map.Entry<String, JsonElement> entry: additionalBuckets) {
                JsonObject asObject = entry.getValue().getAsJsonObject();
                result.add(new FacetValue() {
                    @Override
                    public long count() {
                        return asObject.getAsJsonPrimitive("doc_count").getAsLong();
                    }

                    @Override
                    public String name() {
                        return entry.getKey();
                    }
                });
            }
        }
        return result;
    }

    @Override
    public Collection<SignificantValue> significant(SignificantAggregation significant) {
        Collection<SignificantValue> result = new ArrayList<>();
        JsonArray facets = foregroundAggregations.getAsJsonObject(SIGNIFICANT_PREFIX + significant.name()).getAsJsonArray("buckets");
        for (JsonElement entry: facets) {
            JsonObject asObject = entry.getAsJsonObject();
            // Each value keeps a reference to this result so its score can use the filtered and
            // total counts.
            result.add(new SignificantValueImpl(this, asObject));
        }
        return result;
    }

    @Override
    public long sum(SumAggregation sum) {
        JsonObject facets = foregroundAggregations.getAsJsonObject(SUM_PREFIX + sum.name());
        return facets.getAsJsonPrimitive("value").getAsLong();
    }

    @Override
    public Collection<HistogramValue> histogram(HistogramAggregation histogram) {
        Collection<HistogramValue> result = new ArrayList<>();
        String fieldName = HISTOGRAM_PREFIX + histogram.name();
        JsonArray foregrounds =
                foregroundAggregations.get(fieldName).getAsJsonObject().get("buckets").getAsJsonArray();
        JsonArray backgrounds =
                backgroundAggregations.get(fieldName).getAsJsonObject().get("buckets").getAsJsonArray();
        // Bucket lists of different length cannot be paired, so an error is logged and an empty
        // list is returned.
        if (foregrounds.size() != backgrounds.size()) {
            log.error("Background and foreground have a different number of elements");
            return result;
        }
        if (foregrounds.size() == 0) {
            return result;
        }

        Iterator<JsonElement> foregroundIter = foregrounds.iterator();
        Iterator<JsonElement> backgroundIter = backgrounds.iterator();
        // Buckets are paired by position, relying on both histograms sharing the same interval,
        // offset and bounds from the query.
        while (foregroundIter.hasNext() && backgroundIter.hasNext()) {
            JsonObject fore = foregroundIter.next().getAsJsonObject();
            JsonObject back = backgroundIter.next().getAsJsonObject();
            long timestamp = fore.get("key").getAsLong();
            // On a key mismatch the values paired so far are returned and the remaining buckets
            // are dropped.
            if (back.get("key").getAsLong() != timestamp) {
                log.error("foreground and background are not in sync");
                return result;
            }
            // Counts are read into locals so the anonymous HistogramValue captures plain values
            // rather than the JSON objects.
            long foreCount = fore.get("doc_count").getAsLong();
            long backCount = back.get("doc_count").getAsLong();
            result.add(new HistogramValue() {
                @Override
                public long timestamp() {
                    return timestamp;
                }

                @Override
                public long foreground() {
                    return foreCount;
                }

                @Override
                public long background() {
                    return backCount;
                }
            });
        }
        return result;
    }
}
