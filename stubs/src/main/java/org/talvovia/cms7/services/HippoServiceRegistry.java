// Stand-in for the host's service registry: services that modules register and look up by interface.
package org.talvovia.cms7.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HippoServiceRegistry {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private HippoServiceRegistry() {
    }

    public static <T> void register(final T service, final Class<T> serviceInterface) {
        if (SERVICES.putIfAbsent(serviceInterface, service) != null) {
            throw new IllegalStateException("A service is already registered for " + serviceInterface.getName());
        }
    }

    public static <T> void unregister(final T service, final Class<T> serviceInterface) {
        SERVICES.remove(serviceInterface, service);
    }

    public static <T> T getService(final Class<T> serviceInterface) {
        return serviceInterface.cast(SERVICES.get(serviceInterface));
    }
}
