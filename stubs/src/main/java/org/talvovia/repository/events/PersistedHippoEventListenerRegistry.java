// Stand-in for the host's registry of persisted event listeners.
package org.talvovia.repository.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PersistedHippoEventListenerRegistry {

    private static final PersistedHippoEventListenerRegistry INSTANCE = new PersistedHippoEventListenerRegistry();

    private final List<PersistedHippoEventListener> listeners = new CopyOnWriteArrayList<>();

    private PersistedHippoEventListenerRegistry() {
    }

    public static PersistedHippoEventListenerRegistry get() {
        return INSTANCE;
    }

    public void register(final PersistedHippoEventListener listener) {
        listeners.add(listener);
    }

    public void unregister(final PersistedHippoEventListener listener) {
        listeners.remove(listener);
    }

    public List<PersistedHippoEventListener> getEntries() {
        return listeners;
    }
}
