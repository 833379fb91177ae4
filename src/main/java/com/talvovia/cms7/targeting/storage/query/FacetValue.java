package com.talvovia.cms7.targeting.storage.query;

/**
 * A value of a facet aggregation.
 */
public interface FacetValue {

  /**
   * Name of the value.
   */
  String name();

  /**
   * Number of occurences of this value.
   */
  long count();

}
