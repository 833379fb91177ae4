/*
 * Base type for collected targeting data, each identified by its collector id.
 */
package com.talvovia.cms7.targeting.data;

public interface TargetingData {

    String getCollectorId();

}
