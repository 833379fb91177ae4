/*
 * Reacts to persisted WPM events from other cluster nodes by notifying the CMS event dispatcher
 * about every document of the event's project, so content editors on this node see changes made
 * elsewhere. Documents are looked up with the system session given at construction. Events are
 * skipped when no dispatcher service is registered or when the event's originator equals this
 * node's cluster id.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.observation.CmsEventDispatcherService;
import org.talvovia.repository.events.PersistedHippoEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClusterWideCmsContentEditorNotifierListener implements PersistedHippoEventListener  {

    private static final Logger log = LoggerFactory.getLogger(ClusterWideCmsContentEditorNotifierListener.class);

    private final Session systemSession;
    private final String clusterId;

    ClusterWideCmsContentEditorNotifierListener(final Session systemSession, final String clusterId){
        this.systemSession = systemSession;
        this.clusterId = clusterId;
    }

    @Override
    public String getEventCategory() {
        // only listen to wpm events
        return WpmEvent.eventCategory();
    }

    @Override
    public String getChannelName() {
        return ClusterWideCmsContentEditorNotifierListener.class.getName();
    }

    @Override
    public boolean onlyNewEvents() {
        return true;
    }

    @Override
    public void onHippoEvent(final HippoEvent event) {
        // The service is looked up on each event, so a dispatcher registered later is picked up.
        final CmsEventDispatcherService cmsEventDispatcherService =
                HippoServiceRegistry.getService(CmsEventDispatcherService.class);
        if (cmsEventDispatcherService != null) {
            final WpmEvent wpmEvent = new WpmEvent(event);
            final String clusterOriginatorId = wpmEvent.clusterOriginatorId();
            // A null cluster id never matches, so in that case every event is processed, including
            // this node's own.
            if (clusterId != null && clusterId.equals(clusterOriginatorId)) {
                // event has originated from this jvm : skip
                log.debug("Event originator is same as current jvm : Skip the events because already dispatched locally");
                return;
            }
            final String projectId = wpmEvent.projectId();
            try {
                // The project id is wrapped in a one-element set because the lookup takes several
                // projects. A repository failure is logged and the event is dropped without
                // notifying.
                final List<Node> documents = ProjectJcrUtils.getDocuments(Collections.singleton(projectId), systemSession);
                // notify the CmsEventDispatcher about the documents of the project
                cmsEventDispatcherService.events(documents.toArray(new Node[documents.size()]));
            } catch (RepositoryException e) {
                log.error("Exception while trying to find documents for project '{}'", projectId, e);
            }
        }
    }

}
