package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.TargetingData;

/**
 * Filter an item based on the (past) {@link TargetingData}
 * @param <T> the type of the item to filter
 */
public interface TargetingDataFilter<T> {

    /**
     * Filter the given item.
     * @param item the item to be filtered
     * @return true in case the item has to be filtered out (kept out of the targeting data), or false in case it is kept
     */
    boolean filter(final T item);

    /**
     * Get the TargetingData class this filter is able to cast to
     * @return the TargetingData {@link Class} (subclass) this filter works with
     */
    Class<? extends TargetingData> getTargetingDataClass();
}
