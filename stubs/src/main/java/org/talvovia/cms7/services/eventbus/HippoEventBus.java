// Stand-in for the host's event bus: posts an event to the listeners of this JVM (and, persisted, of the cluster).
package org.talvovia.cms7.services.eventbus;

@FunctionalInterface
public interface HippoEventBus {

    void post(Object event);
}
