/*
 * Builds the project observation listeners and services when the repository daemon module starts,
 * and removes them on shutdown. initialize creates one EventsCounterService, shared by a
 * cluster-wide and a local JVM counter listener. It also creates one ProjectMessageEventHandler,
 * shared by a cluster-wide and a local JVM project message listener, both feeding the same
 * ProjectMessageEventCounter. Cluster-wide listeners go into the persisted listener registry and
 * local ones into the in-JVM registry, and the three resulting services are published in the
 * service registry. shutdown unregisters the instances that initialize stored in the fields, so it
 * expects initialize to have run first.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Session;

import org.hippoecm.repository.util.RepoUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.eventbus.HippoEventBus;
import org.talvovia.cms7.services.eventbus.HippoEventListenerRegistry;
import org.talvovia.repository.events.PersistedHippoEventListenerRegistry;
import org.talvovia.repository.modules.DaemonModule;
import org.talvovia.repository.modules.ProvidesService;

/**
 * These three types are the three services that initialize registers with HippoServiceRegistry.
 */
@ProvidesService(types = {EventsCounterService.class, ProjectMessageEventCounter.class, ProjectEventService.class})
public class WpmListenersModule implements DaemonModule {

    private ClusterWideCmsContentEditorNotifierListener clusterWideCmsContentEditorNotifierListener;
    private ClusterWideEventCounterListenerImpl clusterWideEventCounterListener;
    private LocalJvmEventCounterListenerImpl localJvmEventCounterListener;
    private ProjectMessageEventCounterImpl projectMessageEventCounter;
    private EventsCounterService counter;
    private ProjectEventService projectEventService;

    private ClusterWideProjectMessageEventListener clusterWideProjectMessageEventListener;
    private LocalJvmProjectMessageEventListener localJvmProjectMessageEventListener;

    @Override
    public void initialize(final Session systemSession) {
        // The cluster node id is passed to the cluster-wide listeners and to the project event
        // service.
        final String clusterId = RepoUtils.getClusterNodeId(systemSession);
        counter = new EventsCounterServiceImpl();

        clusterWideCmsContentEditorNotifierListener = new ClusterWideCmsContentEditorNotifierListener(systemSession, clusterId);
        clusterWideEventCounterListener = new ClusterWideEventCounterListenerImpl(counter);
        localJvmEventCounterListener = new LocalJvmEventCounterListenerImpl(counter);


        // A new ConcurrentHashMap is handed to the counter on each initialize.
        projectMessageEventCounter = new ProjectMessageEventCounterImpl(new ConcurrentHashMap<>());
        // One handler instance is shared, so events arriving through either listener below reach
        // the same counter.
        final ProjectMessageEventHandler projectMessageEventHandler = new ProjectMessageEventHandler(projectMessageEventCounter);

        clusterWideProjectMessageEventListener = new ClusterWideProjectMessageEventListener(clusterId, projectMessageEventHandler);
        localJvmProjectMessageEventListener = new LocalJvmProjectMessageEventListener(projectMessageEventHandler);

        HippoEventBus hippoEventBus = HippoServiceRegistry.getService(HippoEventBus.class);
        if(hippoEventBus == null) {
            // no event bus registered: fall back to one that discards all events
            hippoEventBus = (event) -> {};
        }
        // Created after the event bus lookup, so it always receives a non-null bus: either the
        // registered one or the discarding fallback.
        projectEventService = new ProjectEventServiceImpl(RepoUtils.getClusterNodeId(systemSession), hippoEventBus);

        // Listeners are registered only after every object has been built, so events are delivered
        // only to fully constructed handlers and counters.
        PersistedHippoEventListenerRegistry.get().register(clusterWideEventCounterListener);
        PersistedHippoEventListenerRegistry.get().register(clusterWideCmsContentEditorNotifierListener);
        HippoEventListenerRegistry.get().register(localJvmEventCounterListener);
        HippoServiceRegistry.register(counter, EventsCounterService.class);

        PersistedHippoEventListenerRegistry.get().register(clusterWideProjectMessageEventListener);
        HippoEventListenerRegistry.get().register(localJvmProjectMessageEventListener);
        HippoServiceRegistry.register(projectMessageEventCounter, ProjectMessageEventCounter.class);
        HippoServiceRegistry.register(projectEventService, ProjectEventService.class);
    }

    @Override
    public void shutdown() {
        PersistedHippoEventListenerRegistry.get().unregister(clusterWideCmsContentEditorNotifierListener);
        PersistedHippoEventListenerRegistry.get().unregister(clusterWideEventCounterListener);
        HippoEventListenerRegistry.get().unregister(localJvmEventCounterListener);
        HippoServiceRegistry.unregister(counter, EventsCounterService.class);

        PersistedHippoEventListenerRegistry.get().unregister(clusterWideProjectMessageEventListener);
        HippoEventListenerRegistry.get().unregister(localJvmProjectMessageEventListener);
        HippoServiceRegistry.unregister(projectMessageEventCounter, ProjectMessageEventCounter.class);
        HippoServiceRegistry.unregister(projectEventService, ProjectEventService.class);
    }
}
