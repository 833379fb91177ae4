package com.talvovia.cms7.targeting.storage.query;

/**
 * Needs one visit method per concrete aggregation type; adding a type means extending this
 * interface.
 */
public interface AggregationVisitor {

  void visit(final SumAggregation aggregation);

  void visit(final FacetAggregation aggregation);

  void visit(final HistogramAggregation aggregation);

  void visit(final SignificantAggregation aggregation);

}
