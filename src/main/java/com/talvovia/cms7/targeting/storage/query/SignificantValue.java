package com.talvovia.cms7.targeting.storage.query;

/**
 * A value of a significant aggregation.
 */
public interface SignificantValue extends FacetValue {

  /**
   * Number of occurences of this value in the background set.
   */
  long backgroundCount();

  /**
   * Score for this value relatively to the background set.
   */
  double score();

}
