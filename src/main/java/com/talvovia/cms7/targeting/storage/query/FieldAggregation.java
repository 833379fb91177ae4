package com.talvovia.cms7.targeting.storage.query;

/**
 * Base class for aggregations over a single field.
 */
abstract class FieldAggregation<X extends FieldAggregation<X>> implements Aggregation {

  /**
   * Null means no explicit name was given, so name() derives one.
   */
  private String name = null;
  private String field;

  public String field() {
      return field;
  }

  public X field(final String field) {
      this.field = field;
      // Unchecked cast; subclasses must bind X to their own type for chained calls to stay typed.
      return (X) this;
  }

  public X name(final String name) {
      this.name = name;
      return (X) this;
  }

  @Override
  public final String name() {
      // Default name joins field and suffix, e.g. field "channel" with suffix "sum" gives
      // "channel_sum".
      return name != null ? name : String.format("%s_%s", field(), nameSuffix());
  }

  protected abstract String nameSuffix();

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FieldAggregation that = (FieldAggregation) o;
    // Equality uses only class and field, not name; a null field throws here.
    return this.field.equals(that.field);
  }

  @Override
  public int hashCode() {
    // Throws if field was never set.
    return field.hashCode();
  }
}
