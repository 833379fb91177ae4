package com.talvovia.cms7.targeting.storage.query;

import java.util.Collection;
import java.util.Collections;

/**
 * Result of a visitor query.
 *
 */
public interface VisitResult {

  long getFilteredCount();

  long getTotalCount();

  Collection<FacetValue> facet(final FacetAggregation agg);

  Collection<SignificantValue> significant(final SignificantAggregation agg);

  long sum(final SumAggregation agg);

  Collection<HistogramValue> histogram(final HistogramAggregation histogram);

  /**
   * Shared result with zero counts and empty collections; it ignores the aggregation passed in.
   */
  VisitResult EMPTY = new VisitResult() {
    public long getFilteredCount() {
      return 0L;
    }

    public long getTotalCount() {
      return 0L;
    }

    public Collection<FacetValue> facet(FacetAggregation agg) {
      return Collections.emptyList();
    }

    public Collection<SignificantValue> significant(SignificantAggregation agg) {
      return Collections.emptyList();
    }

    public long sum(SumAggregation agg) {
      return 0L;
    }

    @Override
    public Collection<HistogramValue> histogram(HistogramAggregation histogram) {
      return Collections.emptyList();
    }
  };
}
