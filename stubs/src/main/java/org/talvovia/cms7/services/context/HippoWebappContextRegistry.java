// Stand-in for the host's registry of running web applications.
package org.talvovia.cms7.services.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HippoWebappContextRegistry {

    private static final HippoWebappContextRegistry INSTANCE = new HippoWebappContextRegistry();

    private final List<HippoWebappContext> contexts = new CopyOnWriteArrayList<>();

    private HippoWebappContextRegistry() {
    }

    public static HippoWebappContextRegistry get() {
        return INSTANCE;
    }

    public void register(final HippoWebappContext context) {
        contexts.add(context);
    }

    public void unregister(final HippoWebappContext context) {
        contexts.remove(context);
    }

    public boolean hasAtLeastOne(final HippoWebappContext.Type type) {
        return contexts.stream().anyMatch(context -> context.getType() == type);
    }
}
