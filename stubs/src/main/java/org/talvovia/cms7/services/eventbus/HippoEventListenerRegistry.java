// Stand-in for the host's registry of event bus listeners of this JVM: objects with @Subscribe methods.
package org.talvovia.cms7.services.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HippoEventListenerRegistry {

    private static final HippoEventListenerRegistry INSTANCE = new HippoEventListenerRegistry();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    private HippoEventListenerRegistry() {
    }

    public static HippoEventListenerRegistry get() {
        return INSTANCE;
    }

    public void register(final Object listener) {
        listeners.add(listener);
    }

    public void unregister(final Object listener) {
        listeners.remove(listener);
    }

    public List<Object> getEntries() {
        return listeners;
    }
}
