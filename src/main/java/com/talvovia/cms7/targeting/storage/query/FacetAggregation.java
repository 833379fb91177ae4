/*
 * Fluent settings for a terms aggregation over one field, read back by the visitor that accept
 * dispatches to.
 */
package com.talvovia.cms7.targeting.storage.query;

import java.util.Collections;
import java.util.List;

/**
 * Compute a terms (facet) aggregation, with optional terms that are always counted.
 */
public final class FacetAggregation extends FieldAggregation<FacetAggregation> {

  private int limit = 0;
  private List<String> includes = Collections.emptyList();

  public FacetAggregation limit(final int limit) {
    this.limit = limit;
    return this;
  }

  public int limit() {
    return limit;
  }

  public FacetAggregation includes(final List<String> includes) {
    // Null becomes an empty list; otherwise the caller's list is kept as given, not copied.
    this.includes = includes != null ? includes : Collections.emptyList();
    return this;
  }

  public List<String> includes() {
    return includes;
  }

  @Override
  protected String nameSuffix() {
    return "facet";
  }

  public void accept(final AggregationVisitor visitor) {
    visitor.visit(this);
  }
}
