package com.talvovia.cms7.targeting.storage.query;

/**
 * Compute a time histogram aggregation.
 */
public final class HistogramAggregation extends FieldAggregation<HistogramAggregation> {

  @Override
  protected String nameSuffix() {
    // Used by name() when no explicit name is set, e.g. "pageviews_histogram".
    return "histogram";
  }

  public void accept(final AggregationVisitor visitor) {
    visitor.visit(this);
  }
}
