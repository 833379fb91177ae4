// Stand-in for the host's event: a category, an action, a timestamp and further attributes by name.
package org.talvovia.cms7.event;

import java.util.HashMap;
import java.util.Map;

public class HippoEvent<T extends HippoEvent<T>> {

    private final Map<String, Object> attributes = new HashMap<>();

    public HippoEvent(final String application) {
        attributes.put("application", application);
        attributes.put("timestamp", System.currentTimeMillis());
    }

    /**
     * A copy holding the same attributes, for reading an event as a more specific kind.
     */
    public HippoEvent(final HippoEvent<?> event) {
        attributes.putAll(event.attributes);
    }

    @SuppressWarnings("unchecked")
    public T set(final String key, final Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <V> V get(final String key) {
        return (V) attributes.get(key);
    }

    public String action() {
        return get("action");
    }

    public T action(final String action) {
        return set("action", action);
    }

    public String category() {
        return get("category");
    }

    public T category(final String category) {
        return set("category", category);
    }

    public String user() {
        return get("user");
    }

    public T user(final String user) {
        return set("user", user);
    }

    public long timestamp() {
        final Object timestamp = get("timestamp");
        return timestamp == null ? 0L : ((Number) timestamp).longValue();
    }

    public T timestamp(final long timestamp) {
        return set("timestamp", timestamp);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
