package com.talvovia.cms7.targeting;

/**
 * Instances of this interface must be invalidated to properly release resources.
 */
public interface Invalidatable {

    /**
     * After this call the instance has released its resources and should not be used again.
     */
    void invalidate();
}
