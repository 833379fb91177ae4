package com.talvovia.cms7.targeting.storage.query;

/**
 * A provider for aggregated visits stats.
 */
public interface Aggregation {

  /**
   * Name for the aggregate.
   */
  String name();

  /**
   * Double dispatch: each concrete aggregation passes itself to the matching visit overload.
   */
  void accept(final AggregationVisitor visitor);

}
