package com.talvovia.cms7.targeting.storage.query;

/**
 * The value returned by {@linkplain HistogramAggregation}.
 */
public interface HistogramValue {

  /**
   * Timestamp of the interval.
   */
  long timestamp();

  /**
   * The number of occurences in the foreground set.
   */
  long foreground();

  /**
   * The number of occurences in the background set.
   */
  long background();
}
