/*
 * Translates a VisitQuery into an Elasticsearch search body and wraps the search response as a
 * VisitResult. The background filter, built from the time range and optional channels, is the
 * top-level query. A nested "foreground" filter aggregation adds the query's term filters on top
 * of it. An AggregationVisitor adds one sub-aggregation per requested aggregation, keyed by a type
 * prefix plus the aggregation name, and VisitResultImpl reads results back under the same keys.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonObject;
import com.talvovia.cms7.targeting.storage.query.AggregationVisitor;
import com.talvovia.cms7.targeting.storage.query.FacetAggregation;
import com.talvovia.cms7.targeting.storage.query.HistogramAggregation;
import com.talvovia.cms7.targeting.storage.query.SignificantAggregation;
import com.talvovia.cms7.targeting.storage.query.SumAggregation;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VisitQueryUtils {

    /**
     * Each prefix is joined with an aggregation name to form a sub-aggregation key;
     * VisitResultImpl looks results up with these same constants, so both sides stay in step.
     */
    public static final String TERMS_PREFIX = "topN/";
    public static final String ADDITIONAL_PREFIX = "additional/";
    public static final String SUM_PREFIX = "sum/";
    public static final String SIGNIFICANT_PREFIX = "significant/";
    public static final String HISTOGRAM_PREFIX = "histogram/";

    static Logger log = LoggerFactory.getLogger(VisitQueryUtils.class);

    private VisitQueryUtils() { }

    /**
     * Expects an "aggregations" object holding a "foreground" object, as a query from
     * toElasticQuery produces; the top-level aggregations serve as the background.
     */
    static VisitResult toVisitResult(JsonObject esResult) {
        JsonObject foregroundAggregations = esResult.getAsJsonObject("aggregations").getAsJsonObject("foreground");
        JsonObject backgroundAggregations = esResult.getAsJsonObject("aggregations");
        return new VisitResultImpl(foregroundAggregations, esResult, backgroundAggregations);
    }

    static JsonObject toElasticQuery(VisitQuery visitQ) {
        // Keeps visits whose exit timestamp is after the query start and at or before its end.
        ObjectBuilder bgFilter =
                Builder.obj().add("range",
                        Builder.obj().add("exit.timestamp",
                                Builder.obj().add("gt", visitQ.after().getTime())
                                        .add("lte", visitQ.before().getTime())));
        // With channels given, the time range and a terms match on any of them are combined in a
        // bool must, so both must hold.
        if (visitQ.channels().size() > 0) {
            bgFilter = Builder.obj().add("bool",
                    Builder.obj().add("must",
                            Builder.arr().add(bgFilter)
                                    .add(Builder.obj().add("terms",
                                            Builder.obj().add("requests.collectorData.channel", Builder.arr(visitQ.channels()))))));
        }
        // match_all keeps the must array non-empty when there are no filters; every term added
        // below must also match, including several options under one key.
        ArrayBuilder fgFilters = Builder.arr().add(Builder.obj().add("match_all", Builder.obj()));
        for (Map.Entry<String, List<String>> entry : visitQ.filters().entrySet()) {
            String key = entry.getKey();
            for (String option : entry.getValue()) {
                fgFilters.add(Builder.obj()
                        .add("term", Builder.obj().add(key, option)));
            }
        }

        ObjectBuilder foregroundAggregations = Builder.obj();
        ObjectBuilder aggregations = Builder.obj();
        // bgFilter is reassigned above, so this final copy lets the anonymous visitor capture it.
        ObjectBuilder finalBgFilter = bgFilter;
        AggregationVisitor visitor = new AggregationVisitor() {
            @Override
            public void visit(SumAggregation sum) {
                foregroundAggregations.add(SUM_PREFIX + sum.name(), Builder.obj().add("sum", Builder.obj().add("field", sum.field())));
            }

            @Override
            public void visit(HistogramAggregation histogram) {
                foregroundAggregations.add(HISTOGRAM_PREFIX + histogram.name(), makeHistQuery(histogram));
                // Added in both places so the same daily buckets exist for the foreground subset
                // and for all visits in range; VisitResultImpl pairs them bucket by bucket.
                aggregations.add(HISTOGRAM_PREFIX + histogram.name(), makeHistQuery(histogram));
            }

            private ObjectBuilder makeHistQuery(final HistogramAggregation histogram) {
                final long min = visitQ.after().getTime();
                final long max = visitQ.before().getTime();
                final long millisInADay = TimeUnit.DAYS.toMillis(1);
                // aggregate by UTC date: calculate the offset from midnight UTC
                long offset = offsetFromUTCMidnight(min);
                // The offset shifts daily bucket boundaries to the time of day of the start time,
                // e.g. a start at 03:00 UTC gives an offset of +10800000ms.
                final ObjectBuilder histParms =
                        Builder.obj().add("field", "exit.timestamp")
                        .add("interval", "day")
                        .add("offset", "+" + offset + "ms");
                // min_doc_count 0 with extended_bounds yields a bucket for each day from start to
                // end even without visits, keeping foreground and background bucket lists equal in
                // length.
                histParms.add("min_doc_count", 0).add("extended_bounds",
                                Builder.obj().add("min", min).add("max", max));
                return Builder.obj().add("date_histogram", histParms);
            }

            @Override
            public void visit(SignificantAggregation aggregation) {
                // The background filter makes significance relative to visits in the queried range
                // and channels.
                ObjectBuilder significantTerms =
                        Builder.obj().add("field", aggregation.field()).add("background_filter", finalBgFilter);
                if (aggregation.queryLimit() > 0) {
                    significantTerms.add("size", aggregation.queryLimit());
                }
                foregroundAggregations.add(SIGNIFICANT_PREFIX + aggregation.name(),
                    Builder.obj().add("significant_terms", significantTerms));
            }

            @Override
            public void visit(FacetAggregation facet) {
                ObjectBuilder field = Builder.obj()
                        .add("field", facet.field());
                if (facet.limit() > 0) field.add("size", facet.limit());
                ObjectBuilder terms = Builder.obj().add("terms", field);
                foregroundAggregations.add(TERMS_PREFIX + facet.name(), terms);
                // Included terms get an extra filters aggregation with one named filter per term,
                // so their counts come back even when they are not among the top terms.
                if (facet.includes().size() > 0) {
                    ObjectBuilder additionalCountsFilters = Builder.obj();
                    for (String term: facet.includes()) {
                        additionalCountsFilters.add(term, Builder.obj()
                                .add("term", Builder.obj().add(facet.field(), term)));
                    }
                    ObjectBuilder additionalCountsAggregation = Builder.obj()
                            .add("filters", Builder.obj().add("filters", additionalCountsFilters));
                    foregroundAggregations.add(ADDITIONAL_PREFIX + facet.name(), additionalCountsAggregation);
                }
            }
        };
        visitQ.aggregations().forEach(a -> a.accept(visitor));
        aggregations.add("foreground", Builder.obj()
                .add("filter", Builder.obj().add("bool", Builder.obj().add("must", fgFilters)))
                .add("aggregations", foregroundAggregations));
        // size 0 returns no hits, only aggregations and the hit total; constant_score applies the
        // background filter without scoring.
        ObjectBuilder fullQueryJson = Builder.obj()
                .add("query",
                        Builder.obj().add("constant_score",
                                Builder.obj().add("filter", bgFilter)))
                .add("size", 0)
                .add("aggregations", aggregations);

        return fullQueryJson.get();
    }

    /**
     * Returns the time of day of millis shifted into -12h to +12h for non-negative input, e.g.
     * 20:00 gives (32h % 24h) - 12h = -4h, while 03:00 gives 15h - 12h = +3h.
     */
    static long offsetFromUTCMidnight(long millis) {
        long twelveHours = TimeUnit.HOURS.toMillis(12);
        long day = TimeUnit.DAYS.toMillis(1);
        return ((millis + twelveHours) % day) - twelveHours;
    }
}
