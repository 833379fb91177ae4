package com.talvovia.cms7.targeting;

import java.util.Collection;

/**
 * Interface to listen for {@link Configuration} change events
 */
public interface ConfigurationChangeListener {

    /**
     * Receives the names of the changed properties so listeners can react only to relevant ones.
     */
    void onConfigurationChange(Collection<String> propertyNames);
}
