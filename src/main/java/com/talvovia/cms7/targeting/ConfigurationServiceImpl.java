/*
 * Keeps one ConfigurationImpl, built lazily through its own session from the targeting root. An
 * observation listener drops it whenever a node or property changes anywhere below that root, and
 * the next getConfiguration builds a fresh one. invalidate, getConfiguration and destroy all
 * synchronize on this instance, so a rebuild and an invalidation never interleave. destroy ends
 * the service: it disposes the cached configuration, unregisters the listener and logs the session
 * out.
 */
package com.talvovia.cms7.targeting;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the configuration below {@link TargetingJcrConstants#TARGETING_NODE_PATH_ROOT} with a
 * session of its own, and reads it again after anything below that node changed.
 */
public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Covers node adds, removes and moves and property adds, changes and removals. Every kind of
     * change below the root therefore invalidates the configuration.
     */
    private static final int EVENT_TYPES = Event.NODE_ADDED | Event.NODE_REMOVED | Event.NODE_MOVED
            | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;

    private final Session session;
    private final ObjectMapper objectMapper;
    private final EventListener listener = events -> invalidate();
    private ConfigurationImpl configuration;

    public ConfigurationServiceImpl(final Session session, final ObjectMapper objectMapper) throws RepositoryException {
        this.session = session;
        this.objectMapper = objectMapper;
        // Deep observation covers the whole subtree. noLocal is false, so changes saved through
        // this same session also invalidate.
        session.getWorkspace().getObservationManager().addEventListener(listener, EVENT_TYPES,
                TargetingJcrConstants.TARGETING_NODE_PATH_ROOT, true, null, null, false);
    }

    private synchronized void invalidate() {
        if (configuration != null) {
            // The collectors of the dropped configuration are disposed before the reference is
            // cleared.
            configuration.dispose();
            configuration = null;
        }
    }

    @Override
    public Configuration getConfiguration(final HttpServletRequest request) throws IllegalStateException {
        return getConfiguration();
    }

    @Override
    public synchronized Configuration getConfiguration() throws IllegalStateException {
        if (configuration == null) {
            try {
                // Discards pending changes and picks up the latest persisted state, so the rebuild
                // sees the change that triggered the event.
                session.refresh(false);
                configuration = new ConfigurationImpl(session.getNode(TargetingJcrConstants.TARGETING_NODE_PATH_ROOT), objectMapper);
            } catch (RepositoryException e) {
                // The configuration stays null on failure, so the next call tries again.
                throw new IllegalStateException("Cannot read the targeting configuration", e);
            }
        }
        return configuration;
    }

    public synchronized void destroy() {
        invalidate();
        try {
            session.getWorkspace().getObservationManager().removeEventListener(listener);
        } catch (RepositoryException ignore) {
            // the session is going away with the host
        }
        session.logout();
    }
}
