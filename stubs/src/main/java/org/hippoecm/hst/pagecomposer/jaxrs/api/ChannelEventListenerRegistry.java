// Stand-in for the host's registry of channel event listeners: posts an event to each @Subscribe method of the
// registered listeners whose parameter type accepts it, in registration order.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talvovia.cms7.services.eventbus.Subscribe;

public final class ChannelEventListenerRegistry {

    private static final ChannelEventListenerRegistry INSTANCE = new ChannelEventListenerRegistry();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    private ChannelEventListenerRegistry() {
    }

    public static ChannelEventListenerRegistry get() {
        return INSTANCE;
    }

    public void register(final Object listener) {
        listeners.add(listener);
    }

    public void unregister(final Object listener) {
        listeners.remove(listener);
    }

    public void post(final Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + listener + " failed", e.getCause());
                    }
                }
            }
        }
    }
}
