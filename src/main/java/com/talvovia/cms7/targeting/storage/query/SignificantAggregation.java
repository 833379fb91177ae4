package com.talvovia.cms7.targeting.storage.query;

/**
 * Compute a significant terms aggregation against the background set.
 */
public final class SignificantAggregation extends FieldAggregation<SignificantAggregation> {

  /**
   * Number of terms kept when no limit is given.
   */
  public static final int DEFAULT_LIMIT = 10;

  private int limit = DEFAULT_LIMIT;

  public SignificantAggregation limit(final int limit) {
    this.limit = limit;
    return this;
  }

  /**
   * Number of terms kept in the result.
   */
  public int limit() {
    return limit;
  }

  /**
   * Number of terms asked from the store; the result is trimmed to limit() afterwards.
   */
  public int queryLimit() {
    // This currently equals limit, so the store is asked for exactly limit terms and trimming
    // removes nothing.
    return limit;
  }

  @Override
  protected String nameSuffix() {
    return "significant";
  }

  public void accept(final AggregationVisitor visitor) {
    visitor.visit(this);
  }
}
