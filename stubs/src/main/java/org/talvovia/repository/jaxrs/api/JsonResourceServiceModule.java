// Stand-in for the host's module that publishes a JSON REST resource: the host asks the subclass for its resource
// and serves it.
package org.talvovia.repository.jaxrs.api;

import javax.jcr.Session;

import org.talvovia.repository.modules.DaemonModule;

public abstract class JsonResourceServiceModule implements DaemonModule {

    private static volatile ResourcePublisher publisher;

    /**
     * How the host publishes the resources of these modules.
     */
    public interface ResourcePublisher {
        void publish(JsonResourceServiceModule module);

        void unpublish(JsonResourceServiceModule module);
    }

    public static void setPublisher(final ResourcePublisher resourcePublisher) {
        publisher = resourcePublisher;
    }

    protected abstract Object getRestResource(SessionRequestContextProvider sessionRequestContextProvider);

    /**
     * The resource for the host to serve.
     */
    public Object createRestResource(final SessionRequestContextProvider provider) {
        return getRestResource(provider);
    }

    @Override
    public void initialize(final Session session) {
        if (publisher != null) {
            publisher.publish(this);
        }
    }

    @Override
    public void shutdown() {
        if (publisher != null) {
            publisher.unpublish(this);
        }
    }
}
