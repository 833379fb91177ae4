package com.talvovia.cms7.targeting.storage.query;

/**
 * Compute a sum aggregation.
 *
 */
public final class SumAggregation extends FieldAggregation<SumAggregation> {

  @Override
  protected String nameSuffix() {
    return "sum";
  }

  public boolean equals(final Object o) {
    // Overrides field-based equality: any two sum aggregations are equal, whatever their field or
    // name.
    return o instanceof SumAggregation;
  }

  public int hashCode() {
    // Constant hash, consistent with equals treating all sum aggregations as one.
    return SumAggregation.class.hashCode();
  }

  public void accept(final AggregationVisitor visitor) {
    visitor.visit(this);
  }
}
