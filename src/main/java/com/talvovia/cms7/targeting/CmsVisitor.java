package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Map;

/**
 * Implement this interface to plugin a visitor which is kept in during a preview context. A typical use case would
 * be to combine live visitor data with a CMS user choice.
 */
public interface CmsVisitor extends Visitor {

    /**
     * Drops the visitor's alter ego choices and any other per-preview state kept by this visitor.
     */
    void clear();

    Map<String, TargetingData> getEffectiveTargetingData();

    Map<String, TargetingData> getAlterEgoTargetingData();

    void setAlterEgoTargetingData(final Map<String, TargetingData> alterEgoTargetingData);

    /**
     * Sets or replaces the targeting data of a single alter ego, leaving the other entries of the
     * map untouched.
     */
    void setAlterEgoTargetingData(final String alterEgoId, final TargetingData targetingData);

    void resetAlterEgoTargetingData(final String alterEgoId);

}
