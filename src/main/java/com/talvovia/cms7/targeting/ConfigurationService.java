package com.talvovia.cms7.targeting;

import javax.servlet.http.HttpServletRequest;

/**
 * {@link Configuration} service. Call {@link Configurable} methods on a {@link Configuration} to listen for dynamic
 * configuration changes.
 */
public interface ConfigurationService {

    /**
     * Get the current {@link Configuration} matching the {@code request}.
     * @param request the request for which the current configuration must be returned
     * @return the active {@link Configuration} matching the {@code request}
     * @throws IllegalStateException in case no configuration can be returned.
     */
    Configuration getConfiguration(HttpServletRequest request) throws IllegalStateException;

    /**
     * Get the current active {@link Configuration}.
     * @return the active {@link Configuration}
     * @throws IllegalStateException in case no configuration can be returned.
     */
    Configuration getConfiguration() throws IllegalStateException;
}
