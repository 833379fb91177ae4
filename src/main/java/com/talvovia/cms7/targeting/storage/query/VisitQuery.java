package com.talvovia.cms7.targeting.storage.query;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builder class for visitor queries.
 *
 */
public final class VisitQuery {

  /**
   * Defaults span from the epoch to the moment this query was built.
   */
  private Date after = new Date(0);
  private Date before = new Date();
  /**
   * Empty by default; this list and the ones given to equal are kept as passed, not copied.
   */
  private List<String> channels = Collections.emptyList();

  private final Map<String, List<String>> filters = new HashMap<>();
  private final List<Aggregation> aggregations = new LinkedList<>();

  public VisitQuery() {
  }

  public VisitQuery after(final Date timestamp) {
    this.after = timestamp;
    return this;
  }

  public Date after() {
    return after;
  }

  public VisitQuery before(final Date timestamp) {
    this.before = timestamp;
    return this;
  }

  public Date before() {
    return before;
  }

  public VisitQuery channels(final List<String> channels) {
    this.channels = channels;
    return this;
  }

  public List<String> channels() {
    return channels;
  }

  /**
   * A second call with the same field replaces the earlier values.
   */
  public VisitQuery equal(final String field, final List<String> value) {
    filters.put(field, value);
    return this;
  }

  public Map<String, List<String>> filters() {
    // The live map is returned, so callers can change the filters.
    return filters;
  }

  /**
   * These factories only create the aggregation; it joins the query only through aggregate.
   */
  public FacetAggregation facet() {
    return new FacetAggregation();
  }

  public SumAggregation sum() {
    return new SumAggregation();
  }

  public SignificantAggregation significant() {
    return new SignificantAggregation();
  }

  public HistogramAggregation histogram() {
    return new HistogramAggregation();
  }

  public VisitQuery aggregate(final Aggregation aggregation) {
    // Insertion order is kept and duplicates are allowed.
    this.aggregations.add(aggregation);
    return this;
  }

  public List<Aggregation> aggregations() {
    // Read-only view that reflects later aggregate calls.
    return Collections.unmodifiableList(aggregations);
  }
}
