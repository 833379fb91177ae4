// Stand-in for the host's event bus on a single node: an event goes to the @Subscribe methods of the local
// listeners that accept it, and, as the persisted copy of the cluster, to the persisted listeners of its category.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.cms7.services.eventbus.HippoEventBus;
import org.talvovia.cms7.services.eventbus.HippoEventListenerRegistry;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.talvovia.repository.events.PersistedHippoEventListener;
import org.talvovia.repository.events.PersistedHippoEventListenerRegistry;

public class LocalHippoEventBus implements HippoEventBus {

    private static final Logger log = LoggerFactory.getLogger(LocalHippoEventBus.class);

    @Override
    public void post(final Object event) {
        for (Object listener : HippoEventListenerRegistry.get().getEntries()) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.error("Listener {} failed on {}", listener, event, e);
                    }
                }
            }
        }
        if (event instanceof HippoEvent) {
            final HippoEvent<?> hippoEvent = (HippoEvent<?>) event;
            for (PersistedHippoEventListener listener : PersistedHippoEventListenerRegistry.get().getEntries()) {
                if (listener.getEventCategory() == null || listener.getEventCategory().equals(hippoEvent.category())) {
                    try {
                        // Persisted listeners get the event here at once, on the posting thread;
                        // the host delivers them later from the events stored in the repository.
                        listener.onHippoEvent(new HippoEvent<>(hippoEvent));
                    } catch (RuntimeException e) {
                        log.error("Listener {} failed on {}", listener, event, e);
                    }
                }
            }
        }
    }
}
