/*
 * Carries experiment state along when channel changes are published or discarded. A
 * JcrExperimentWorkflow is built for each container changed in the editing preview site that holds
 * experiments, from that container, its experiments and the container item helper. That workflow
 * then publishes or discards the experiments. On discard, a second pass also walks all experiments
 * in the repository and discards every one still in CREATED state that belongs to one of the
 * event's users, including those not referenced from a changed container. Repository and client
 * errors are stored on the event instead of being thrown.
 */
package com.talvovia.cms7.targeting.rest.listeners;

import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.rest.workflow.JcrExperimentWorkflow;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelPublicationEventListener extends AbstractEventListener {

    private static final Logger log = LoggerFactory.getLogger(ChannelPublicationEventListener.class);

    @Override
    Logger getLogger() {
        return log;
    }

    @Subscribe
    public void onChannelEvent(final ChannelEvent event) {
        if (event.getException() != null) {
            return;
        }

        final String mountId = event.getEditingMount().getIdentifier();
        final ChannelEvent.ChannelEventType type = event.getChannelEventType();
        // Only PUBLISH and DISCARD are handled; every other type returns without touching
        // anything.
        if (type != ChannelEvent.ChannelEventType.DISCARD && type != ChannelEvent.ChannelEventType.PUBLISH) {
            log.debug("Skipping ChannelEvent '{}' because type is not equal to {} or {}.",
                    type, ChannelEvent.ChannelEventType.PUBLISH, ChannelEvent.ChannelEventType.DISCARD);
            return;
        }
        log.debug("{} type received for mountId {}", type, mountId);
        try {
            final HstRequestContext requestContext = event.getRequestContext();
            final Session session = requestContext.getSession();
            // Only containers with pending changes below the preview site's configuration path are
            // considered.
            final List<Node> changedPreviewContainers = findChangedPreviewContainers(session, event.getEditingPreviewSite());
            for (Node changedPreviewContainer : changedPreviewContainers) {
                final List<JcrExperiment> experimentsInContainer = new ArrayList<>();
                for (Node containerItem : new NodeIterable(changedPreviewContainer.getNodes())) {
                    final JcrExperiment experiment = findExperimentsForContainerItem(session, containerItem);
                    if (experiment == null) {
                        continue;
                    }
                    experimentsInContainer.add(experiment);
                }
                // A container holding no experiments needs no workflow.
                if (experimentsInContainer.isEmpty()) {

                    continue;
                }

                final JcrExperimentWorkflow workflow =
                        new JcrExperimentWorkflow(changedPreviewContainer, experimentsInContainer,
                                getContainerItemHelper());

                // Publish and discard exclude each other per container; the continue skips the
                // publish call.
                if (type == ChannelEvent.ChannelEventType.DISCARD) {
                    log.info("Discarding changes for '{}'", changedPreviewContainer.getPath());
                    workflow.discard();
                    continue;
                }
                log.info("Publishing changes for '{}'", changedPreviewContainer.getPath());
                workflow.publish();
            }
            // This pass does not depend on the changed containers; it runs for every discard, even
            // when no container held experiments.
            if (type == ChannelEvent.ChannelEventType.DISCARD) {
                // remove experiments that have not been published yet and whose userid is within
                // [userIds]
                final List<String> userIds = event.getUserIds();
                final Node experimentsRoot = session.getNode("/targeting:targeting/targeting:experiments");
                for (Node experiment : new NodeIterable(experimentsRoot.getNodes())) {
                    // Nodes of any other type under the experiments root are skipped with a
                    // warning instead of failing the pass.
                    if (!experiment.isNodeType("targeting:experiment")) {
                        log.warn("Skipping experiment node '{}' since unexpected node type '{}'", experiment.getPath(),
                                experiment.getPrimaryNodeType().getName());
                        continue;
                    }
                    final JcrExperiment jcrExperiment = new JcrExperiment(experiment);
                    // Both conditions must hold, so an experiment by the same user in any state
                    // other than CREATED stays untouched.
                    if (userIds.contains(jcrExperiment.getUser()) && jcrExperiment.getState() == ExperimentState.CREATED) {

                        log.info("Removing experiment '{}' because changes of user '{}' are discarded.",
                                experiment.getPath(), jcrExperiment.getUser());
                        final JcrExperimentWorkflow workflow = new JcrExperimentWorkflow(
                                jcrExperiment,
                                getContainerItemHelper()
                        );
                        workflow.discard();
                    }
                }
            }
        } catch (RepositoryException e) {
            event.setException(new RuntimeRepositoryException(e));
        } catch (ClientException e) {
            event.setException(e);
        }
    }
}
